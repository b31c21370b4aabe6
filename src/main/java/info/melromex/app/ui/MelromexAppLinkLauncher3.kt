package info.melromex.app.ui

import androidx.compose.runtime.MutableState

/**
 * As a Function1, usable wherever a (String) -> Unit callback is expected.
 */
internal class MelromexAppLinkLauncher3(
    private val isTv: Boolean,
    private val openUrl: (String) -> kotlin.Unit,
    private val tvLink: MutableState<String?>,
) : Function1<String, kotlin.Unit> {
    override fun invoke(s: String) {
        return melromexAppLaunchLink(isTv, openUrl, tvLink, s)
    }
}
