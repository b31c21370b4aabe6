/*
 * Adapts melromexAppLaunchLink into a (String) -> Unit callback, binding the TV flag, URL opener
 * and TV link holder when it is constructed.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState

internal class MelromexAppLinkLauncher2(
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tvLink: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Behaves exactly like MelromexAppLinkLauncher; both delegate to melromexAppLaunchLink.
     */
    override fun invoke(url: String) {
        melromexAppLaunchLink(isTv, openUrl, tvLink, url)
    }
}
