/*
 * Shows the about screen: back closes it, a tapped link opens in an outside viewer, and a
 * requested update check runs in a view model whose state the update dialogs render.
 *
 * Draws an About screen with the app's wordmark, name and version, followed by a column of
 * tappable rows that each open a fixed link. AboutScreen builds the layout and passes each row's
 * url to the caller's onOpenLink, so the navigation itself happens outside this code. The update
 * row is the exception: its tap goes to onCheckForUpdate instead. AboutLinkRow draws one row as a
 * label over a muted detail line and makes the whole row a single clickable accessibility node.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.ui.update.AppUpdateDialogs
import com.belvetec.ang.ui.update.AppUpdateViewModel

class AboutActivity : BaseComponentActivity() {
    private val updateViewModel: AppUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ScreenContent() {
        // Keying remember on the activity keeps these lambdas the same across recompositions, so
        // AboutScreen does not see new callbacks each time.
        val onBack = remember(this) { { finish() } }
        val onUrlClick = remember(this) { { url: String ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }}

        AboutScreen(
            onBackClick = onBack,
            onOpenLink = onUrlClick,
            onCheckForUpdate = remember(this) { { updateViewModel.checkForUpdate(true) } }
        )

        // Shares updateViewModel with onCheckForUpdate, so a check started on the screen shows its
        // results here.
        AppUpdateDialogs(viewModel = updateViewModel)
    }
}

/**
 * These are the link targets for the rows below, and each is passed unchanged to onOpenLink when
 * its row is tapped.
 */
private const val URL_WHATSAPP = "https://wa.me/10000000000"

private const val URL_TELEGRAM = "https://t.me/example_channel"

private const val URL_BOT_SGMY = "https://t.me/example_first_bot?start=ref_EXAMPLE"
private const val URL_BOT_SHINJIRU = "https://t.me/example_second_bot?start=ref_EXAMPLE"

private const val URL_WEBSITE = "https://www.app-site.example"

/**
 * The only state this screen holds is its scroll position. The caller supplies back navigation,
 * link opening and, optionally, the update check, which does nothing by default.
 */
@Composable
fun AboutScreen(
    onBackClick: () -> Unit,
    onOpenLink: (String) -> Unit,
    /** Invoked when the update-check row is tapped. */
    onCheckForUpdate: () -> Unit = {}
) {
    // The app version is also passed separately as the update row's detail. The part in
    // parentheses comes from the native core at each composition.
    val versionText = "v" + BuildConfig.VERSION_NAME + " (" + CoreNativeManager.getLibVersion() + ")"
    val appIdText = "com.example.app"
    // WindowInsets(0) stops the Scaffold from padding the content for system bars. The bottom edge
    // is handled only by NavigationBarsSpacer at the end of the column.
    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.title_about), onBackClick = onBackClick) },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Image(
                painter = painterResource(id = R.drawable.manvpn_wordmark),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.height(48.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge
            )
            VersionInfoBlock(versionText = versionText, appIdText = appIdText)
            Spacer(modifier = Modifier.height(16.dp))
            AppDivider()

            // The lambda ignores the url it receives and calls onCheckForUpdate, so this row never
            // reaches onOpenLink and its url argument has no effect.
            AboutLinkRow(
                label = stringResource(R.string.manvpn_update_check),
                detail = stringResource(R.string.manvpn_update_current_version, BuildConfig.VERSION_NAME),
                url = "",
                onOpenLink = { onCheckForUpdate() }
            )
            AppDivider()
            AboutLinkRow(stringResource(R.string.manvpn_about_whatsapp), stringResource(R.string.manvpn_about_whatsapp_detail), URL_WHATSAPP, onOpenLink)
            AppDivider()
            AboutLinkRow(stringResource(R.string.manvpn_about_telegram), stringResource(R.string.manvpn_about_telegram_detail), URL_TELEGRAM, onOpenLink)
            AppDivider()
            AboutLinkRow(stringResource(R.string.manvpn_about_bot_sgmy), stringResource(R.string.manvpn_about_bot_sgmy_detail), URL_BOT_SGMY, onOpenLink)
            AppDivider()
            AboutLinkRow(stringResource(R.string.manvpn_about_bot_shinjiru), stringResource(R.string.manvpn_about_bot_shinjiru_detail), URL_BOT_SHINJIRU, onOpenLink)
            AppDivider()
            AboutLinkRow(stringResource(R.string.manvpn_about_website), stringResource(R.string.manvpn_about_website_detail), URL_WEBSITE, onOpenLink)
            AppDivider()
            // Keeps the last divider clear of the navigation bar, since the Scaffold adds no
            // insets to this content.
            NavigationBarsSpacer()
        }
    }
}

/**
 * Draws one tappable row. The url is not opened here but handed back through onOpenLink.
 */
@Composable
private fun AboutLinkRow(
    label: String,
    detail: String,
    url: String,
    onOpenLink: (String) -> Unit
) {
    // Modifier order matters here. semantics merges both texts into one accessibility node
    // described by label. clickable then spans the full width. padding comes after clickable, so
    // the padded area is part of the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = label }
            .clickable { onOpenLink(url) }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyLarge)
        // The detail line sits under the label in a muted colour and smaller type, and it wraps
        // freely because no line limit is set.
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
