package info.melromex.app.ui

import androidx.compose.runtime.MutableState

/**
 * Usable wherever a (String) -> Unit callback is expected.
 */
internal class MelromexAppLinkLauncher3(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
