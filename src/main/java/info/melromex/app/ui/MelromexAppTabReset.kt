/*
 * Both writes go to Compose state holders, so composables reading those holders recompose once
 * reset has returned.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Переключает на вкладку 2 и закрывает открытую панель.
 */
internal class MelromexAppTabReset(
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
) {
    suspend fun reset() {
        // The tab index is set directly, whatever tab was selected before.
        tab.intValue = 2
        panel.value = null
    }
}
