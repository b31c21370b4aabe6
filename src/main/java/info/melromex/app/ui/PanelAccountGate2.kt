/*
 * Calls AccountGate with the stored view model; Content requires a ColumnScope receiver but does
 * not use it.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

internal class PanelAccountGate2(
    private val model: AppViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
