package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExpansionUiLambda1500922020 {
    @JvmStatic
    @Composable
    fun RowScope.Content() {
        // This is the row label for the split tunnelling option.
        Text(text = "Раздельное туннелирование")
    }
}
