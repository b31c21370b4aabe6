package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed row-slot content showing "Copy and open Telegram" as its label.
 */
internal object `ComposableSingletons$AdvancedUiKt$2` {
  @Composable
  public fun RowScope.invoke(): Unit {
    Text("Скопировать и открыть Telegram")
  }
}
