/*
 * Function object for the server picker that calls finishServerSelection with the captured view
 * model, connect callback, tab and panel.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel

@Suppress("FunctionName")
internal class ServerPickerFinishSelection(private val model: AppViewModel,
    private val connect: () -> Unit,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // Takes no arguments; each call forwards the same four values.
        finishServerSelection(model, connect, tab, panel)
    }
}
