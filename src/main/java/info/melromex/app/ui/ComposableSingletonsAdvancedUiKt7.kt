package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed row-slot content showing the single-word "Delete" label.
 */
internal object `ComposableSingletons$AdvancedUiKt$7` {
  @Composable
  public fun RowScope.invoke(): Unit {
    Text("Удалить")
  }
}
