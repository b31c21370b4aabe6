/*
 * Renders AccountGate for the stored view model; the ColumnScope receiver is only needed to call
 * Content.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

internal class OrbitAccountGate2(
    private val model: AppViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
