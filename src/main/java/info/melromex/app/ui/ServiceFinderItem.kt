/*
 * Renders one scan result inside a column: the profile name, a status line and, only for a
 * measured latency, a connect button. The button hands the profile id and the caller's connect
 * callback to model.selectServer, so the item itself holds no state.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.melromex.app.AppViewModel
import info.melromex.app.data.Profile

@Composable
internal fun ColumnScope.ServiceFinderItem(
    profile: Profile,
    time: Long?,
    model: AppViewModel,
    connect: () -> Unit
) {
    Text(profile.name)
    // A non-null time of 85 reads as available at 85 ms; null gives the could-not-confirm text
    // instead.
    Text(if (time != null) "Тестовая страница доступна · $time мс" else "Не удалось подтвердить доступность", color = muted)
    // Without a measured time no button is shown, so an unconfirmed profile cannot be chosen here.
    if (time != null) MelromexButton(
        { model.selectServer(profile.id, connect) }
    ) { Icon(Icons.Filled.Check, null, Modifier.size(18.dp)); Text("Подключить") }
}
