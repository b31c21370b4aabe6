/*
 * Asks the view model to open the register auth panel, then clears the locally shown panel.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel

internal class MelromexAppRegisterOpener(
    private val model: AppViewModel,
    private val panel: MutableState<String?>,
) {
    suspend fun open() {
        model.openAuthPanel("register")
        panel.value = null
    }
}
