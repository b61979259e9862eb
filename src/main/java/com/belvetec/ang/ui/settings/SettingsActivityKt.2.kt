/*
 * Gives settings-screen state holders named property aliases and builds the settings top bar. Each
 * alias is a private extension on a MutableState of String or Boolean. It reads and writes that
 * holder's value directly, so a write through an alias acts exactly like a write to value,
 * including notifying compositions that read it. The top bar wraps the shared AppTopBar with the
 * settings title, the back callback and the current loading flag.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar

// Accessors that read and write the settings screen's state holders.

private var MutableState<String>.hevTunLogLevel: String
    get() = value
    set(value) { this.value = value }

/**
 * Like every String alias, this resolves to the receiver's single value. Reading hevTunRwTimeout
 * and hevTunLogLevel on one holder gives the same string, so callers must pick the intended
 * holder.
 */
private var MutableState<String>.hevTunRwTimeout: String
    get() = value
    set(value) { this.value = value }

/**
 * Boolean aliases follow the same rule. A write here and a write through any other Boolean alias
 * on the same holder overwrite each other.
 */
private var MutableState<Boolean>.useHevTun: Boolean
    get() = value
    set(value) { this.value = value }

                        private var MutableState<Boolean>.enableLocalProxy: Boolean
    get() = value
    set(value) { this.value = value }

        /**
         * The port is kept as text, and the setter stores any string as given, empty included,
         * without parsing or range checks.
         */
        private var MutableState<String>.socksPort: String
    get() = value
    set(value) { this.value = value }

                    private var MutableState<Boolean>.dynamicSocksPort: Boolean
    get() = value
    set(value) { this.value = value }

                        private var MutableState<String>.socksUsername: String
    get() = value
    set(value) { this.value = value }

        private var MutableState<String>.socksPassword: String
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.socksEnableUdp: Boolean
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.proxySharing: Boolean
    get() = value
    set(value) { this.value = value }

                        private var MutableState<Boolean>.speedEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmRemove: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.doubleColumnDisplay: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.groupAllDisplay: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.language: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.uiModeNight: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dynamicColor: Boolean
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.ipv6Enabled: Boolean
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.preferIpv6: Boolean
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.autoConnect: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.sniffingEnabled: Boolean
    get() = value
    set(value) { this.value = value }

    private var MutableState<Boolean>.routeOnlyEnabled: Boolean
    get() = value
    set(value) { this.value = value }

            private var MutableState<String>.remoteDns: String
    get() = value
    set(value) { this.value = value }

    private var MutableState<String>.domesticDns: String
    get() = value
    set(value) { this.value = value }

        private var MutableState<String>.dnsHosts: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.coreLogLevel: String
    get() = value
    set(value) { this.value = value }

                            private var MutableState<String>.outboundResolveMethod: String
    get() = value
    set(value) { this.value = value }

            private var MutableState<Boolean>.isBooted: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.delayTestUrl: String
    get() = value
    set(value) { this.value = value }

                    private var MutableState<String>.realPingConcurrency: String
    get() = value
    set(value) { this.value = value }

                        private var MutableState<String>.ipApiUrl: String
    get() = value
    set(value) { this.value = value }

/**
 * Taking State instead of a plain Boolean moves the read of isLoading.value into this composable,
 * so a change to the flag recomposes the top bar without the caller having read it.
 */
@Composable
fun SettingsTopBar(onBackClick: () -> Unit, isLoading: State<Boolean>) {
    AppTopBar(
        title = stringResource(R.string.title_settings),
        onBackClick = onBackClick,
        isLoading = isLoading.value
    )
}
