/*
 * Renders AccountGate for the held view model as column content, as AccountGateOrbitPage does.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

internal class AccountGatePanel(private val model: AppViewModel) {

    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
