/*
 * Forwards a URL to melromexAppLaunchLink together with the captured TV flag, URL opener and
 * tvLink state.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class PickerLaunchLinkHandler(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>
) : (String) -> Unit {
    override operator fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
