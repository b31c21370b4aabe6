/*
 * Emits the shared AccountGate composable for the held view model inside a column's scope.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import info.melromex.app.AppViewModel

internal class AccountGateOrbitPage(private val model: AppViewModel) {

    @Composable
    fun ColumnScope.Content() {
        AccountGate(model)
    }
}
