package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExpansionUiLambda3 {
    @JvmStatic
    @Composable
    fun RowScope.Content() {
        // This is the button label for checking the current IP and DNS.
        Text(text = "Проверить IP и DNS")
    }
}
