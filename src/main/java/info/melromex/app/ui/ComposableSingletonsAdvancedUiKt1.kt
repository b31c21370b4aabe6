package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed row-slot content showing the "Send by email" label.
 */
internal object `ComposableSingletons$AdvancedUiKt$1` {
  @Composable
  public fun RowScope.invoke(): Unit {
    Text("Отправить по почте")
  }
}
