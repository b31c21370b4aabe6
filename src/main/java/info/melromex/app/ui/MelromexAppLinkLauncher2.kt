package info.melromex.app.ui

import androidx.compose.runtime.MutableState

internal class MelromexAppLinkLauncher2(
    private val isTv: Boolean,
    private val openUrl: (String) -> kotlin.Unit,
    private val tvLink: MutableState<String?>,
) : Function1<String, kotlin.Unit> {
    /**
     * Behaves exactly like MelromexAppLinkLauncher; both delegate to melromexAppLaunchLink.
     */
    override fun invoke(s: String) {
        return melromexAppLaunchLink(isTv, openUrl, tvLink, s)
    }
}
