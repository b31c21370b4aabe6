package info.melromex.app.ui

import androidx.compose.runtime.MutableState

internal class MelromexAppLinkLauncher(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Passes each link unchanged to melromexAppLaunchLink with this launcher's settings.
     */
    override fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
