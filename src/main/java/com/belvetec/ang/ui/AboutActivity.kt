/*
 * Shows the about screen: back closes it, a tapped link opens in an outside viewer, and a
 * requested update check runs in a view model whose state the update dialogs render.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvetec.ang.ui.base.BaseComponentActivity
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
            onBack = onBack,
            onUrlClick = onUrlClick,
            onCheckUpdate = remember(this) { { updateViewModel.checkForUpdate(true) } }
        )

        // Shares updateViewModel with onCheckUpdate, so a check started on the screen shows its
        // results here.
        AppUpdateDialogs(viewModel = updateViewModel)
    }
}
