package info.melromex.app.ui

import androidx.compose.runtime.MutableState

internal class MelromexAppLinkLauncher(
    private val isTv: Boolean,
    private val openUrl: (String) -> kotlin.Unit,
    private val tvLink: MutableState<String?>,
) : Function1<String, kotlin.Unit> {
    /**
     * Passes each link unchanged to melromexAppLaunchLink with this launcher's settings.
     */
    override fun invoke(s: String) {
        return melromexAppLaunchLink(isTv, openUrl, tvLink, s)
    }
}
