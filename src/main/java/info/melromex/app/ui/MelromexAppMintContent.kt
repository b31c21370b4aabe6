/*
 * Draws the navigation bar only while the shared app state reports a login, and writes each chosen
 * tab back into the shared tab and panel holders.
 */
package info.melromex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.melromex.app.AppState

internal class MelromexAppMintContent(
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val state: State<AppState>,
) {
    @Composable
    fun Content() {
        // Reading state.value during composition subscribes to it, so logging in or out recomposes
        // this and shows or hides the bar.
        val appState = state.value
        val authed = appState.loggedIn
        // Навигация показывается только при активной сессии.
        if (authed) {
            val selected = tab.intValue
            // Выбор вкладки закрывает открытую панель.
            MintNavigation(
                selected = selected,
                onSelect = {
                    tab.intValue = it
                    panel.value = null
                },
            )
        }
    }
}
