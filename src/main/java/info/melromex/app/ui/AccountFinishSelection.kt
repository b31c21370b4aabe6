/*
 * Packages the four values finishServerSelection needs into a function object that callers invoke
 * with no arguments.
 */
package info.melromex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import info.melromex.app.AppViewModel

@Suppress("FunctionName")
internal class AccountFinishSelection(private val model: AppViewModel,
    private val connect: () -> Unit,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // Forwards each captured value unchanged, in declared order.
        finishServerSelection(model, connect, tab, panel)
    }
}
