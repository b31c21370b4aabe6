package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Object-level vals are created once, so each slot receives the same lambda instance on every
 * recomposition.
 */
@Suppress("FunctionName")
object ComposableSingletonsUsageUi {
  internal val lambda1866979130: @Composable (LazyItemScope.() -> Unit) = {
    WinterPageTitle("Трафик")
  }

  internal val lambda246830225: @Composable (LazyItemScope.() -> Unit) = {
    LiveVpnSpeed()
  }

  internal val lambda322773741: @Composable (ColumnScope.() -> Unit) = {
    Text("Здесь появятся завершённые VPN-сессии", color = muted)
  }

  internal val lambda855912714: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "По серверам",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
  }

  internal val lambda985962470: @Composable (RowScope.() -> Unit) = {
    Text("История сессий")
  }

  // Card with the default modifier shown when the period has no traffic
  internal val lambda1137830347: @Composable (LazyItemScope.() -> Unit) = {
    UsageCard(content = lambda1973153866)
  }

  internal val lambda1670326679: @Composable (RowScope.() -> Unit) = {
    Text("Показать ещё")
  }

  /**
   * Read only inside lambda1137830347's body, which runs at composition after this object is
   * initialized; a declaration-level reference above this line would see null.
   */
  internal val lambda1973153866: @Composable (ColumnScope.() -> Unit) = {
    Text("За этот период трафика пока нет", color = muted)
  }
}
