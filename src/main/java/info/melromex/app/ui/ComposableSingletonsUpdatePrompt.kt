package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stored as object vals so every recomposition reuses one instance of each label lambda.
 */
@Suppress("FunctionName")
object ComposableSingletonsUpdatePrompt {
  internal val lambda81779524: @Composable (RowScope.() -> Unit) = {
    Text("Повторить")
  }

  internal val lambda1042991618: @Composable (RowScope.() -> Unit) = {
    Text("Позже")
  }

  internal val lambda1302456871: @Composable (() -> Unit) = {
    Text("Установить обновление")
  }
}
