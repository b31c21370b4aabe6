/*
 * Turns melromexAppLaunchLink into a one-argument function taking the URL, with the TV flag,
 * opener and tvLink captured.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class LaunchLinkHandler(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>
) : (String) -> Unit {
    override operator fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
