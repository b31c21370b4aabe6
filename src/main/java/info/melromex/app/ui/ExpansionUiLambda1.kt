package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExpansionUiLambda1 {
    @JvmStatic
    @Composable
    fun RowScope.Content() {
        // This Retry label has the same text as ExpansionUiLambda787858452, but a separate object.
        Text(text = "Повторить")
    }
}
