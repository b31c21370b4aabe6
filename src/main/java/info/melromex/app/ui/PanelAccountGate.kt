/*
 * Keeps a view model and renders AccountGate for it whenever Content is called inside a
 * ColumnScope.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

/** Содержимое Panel: экран [AccountGate]. */
internal class PanelAccountGate(
    private val model: AppViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
