package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed row-slot content showing the "Create profile" label text.
 */
internal object `ComposableSingletons$AdvancedUiKt$5` {
  @Composable
  public fun RowScope.invoke(): Unit {
    Text("Создать профиль")
  }
}
