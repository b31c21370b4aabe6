/*
 * Wraps AccountGate with a stored view model so it can be called as content inside a ColumnScope.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

/** Orbit page content: [AccountGate]. */
internal class OrbitAccountGate(
    private val model: AppViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
