/*
 * Draws the bottom navigation bar from a fixed list of four tabs. Each item sends its tab index to
 * `onSelect` and is highlighted while that index equals `selected`. `mainTabBar` builds
 * `MelromexAppMintContent` from the shared tab, panel and app state, then draws its `Content`.
 */
package info.melromex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import info.melromex.app.AppState

/**
 * Takes the shared state holders rather than their values, so whatever `MelromexAppMintContent`
 * does can both read and change the tab and the panel.
 */
@Composable
internal fun mainTabBar(tab: MutableIntState, panel: MutableState<String?>, state: State<AppState>) =
    MelromexAppMintContent(tab, panel, state).Content()

// Tab 3 (support) opens from Settings and tab 5 (metered servers) from Home, so neither is here.
private val mintTabs: List<Triple<Int, String, ImageVector>> = listOf(
    Triple(0, "Главная", Icons.Rounded.Home),
    Triple(1, "Бонусы", GiftIcon),
    Triple(4, "Трафик", Icons.Rounded.BarChart),
    Triple(2, "Настройки", Icons.Rounded.Settings),
)

/**
 * Stateless: the caller holds the selected index and must update it in `onSelect`. An index that
 * is not in `mintTabs`, such as 3 or 5, leaves no item highlighted.
 */
@Composable
internal fun MintNavigation(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // Items appear in list order, so left to right the bar carries indices 0, 1, 4, 2.
        // `onSelect` receives the index, not the position.
        mintTabs.forEach { (index, label, icon) ->
            NavigationBarItem(
                selected = selected == index,
                onClick = { onSelect(index) },
                icon = { Icon(icon, null) },
                label = { Text(label) },
                modifier = Modifier.remoteFocus(),
                colors = NavigationBarItemDefaults.colors(selectedIconColor = MaterialTheme.colorScheme.primary, indicatorColor = MintTint),
            )
        }
    }
}
