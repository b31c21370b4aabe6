package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExpansionUiLambda816691715 {
    @JvmStatic
    @Composable
    fun RowScope.Content() {
        // This label applies the chosen setting to the connection.
        Text(text = "Применить к подключению")
    }
}
