package info.melromex.app.ui

import androidx.compose.runtime.MutableState

/**
 * A TV cannot open links in a browser, so there the link is shown as a QR code (TelevisionLink)
 * instead of being opened.
 */
fun melromexAppLaunchLink(isTv: Boolean, openUrl: (String) -> Unit, tvLink: MutableState<String?>, url: String) {
    if (isTv) tvLink.value = url else openUrl(url)
}

internal fun bonusesOpenUrlAction(isTv: Boolean, openUrl: (String) -> Unit, tvLink: MutableState<String?>): (String) -> Unit =
    MelromexAppLinkLauncher(isTv, openUrl, tvLink)

internal fun supportOpenUrlAction(isTv: Boolean, openUrl: (String) -> Unit, tvLink: MutableState<String?>): (String) -> Unit =
    MelromexAppLinkLauncher2(isTv, openUrl, tvLink)
