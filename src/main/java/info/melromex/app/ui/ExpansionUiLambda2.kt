package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExpansionUiLambda2 {
    @JvmStatic
    @Composable
    fun RowScope.Content() {
        // The label names Kill Switch together with its protection when the connection drops.
        Text(text = "Kill Switch · защита при обрыве")
    }
}
