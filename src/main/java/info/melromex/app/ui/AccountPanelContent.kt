/*
 * Renders AccountPanel from the current AppState and supplies three callbacks: a link handler, one
 * that switches the tab to index 0, and one that sets the panel to "register".
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Suppress("FunctionName")
internal class AccountPanelContent(
    private val model: AppViewModel,
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val state: State<AppState>,
    private val tvLink: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Reading the State through the delegate inside the composable makes it recompose when the
        // value changes.
        val appState by state
        // Keyed on isTv and openUrl, so a new handler is built only when either changes; tvLink is
        // captured but is not a key.
        val launchLinkHandler = remember(isTv, openUrl) { LaunchLinkHandler(isTv, openUrl, tvLink) }
        AccountPanel(
            appState,
            model,
            launchLinkHandler,
            { tab.intValue = 0 },
            { panel.value = "register" }
        )
    }
}
