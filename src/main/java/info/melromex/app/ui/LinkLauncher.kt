/*
 * Wraps melromexAppLaunchLink as a function value that binds the TV flag, opener and TV link state
 * to each URL.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState

internal class LinkLauncher(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
