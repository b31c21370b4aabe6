/*
 * Draws one row for a device given as a JSONObject: a glyph chosen by whether its model or
 * platform mentions "tv", a middle column of name, platform, activity status and timestamps, and a
 * right column of actions. The row keeps no state of its own. Every action is passed out through
 * the callbacks, and all actions are disabled while state.busy is true.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.data.ExpiryFormat
import org.json.JSONObject

@Composable
internal fun DeviceRow(
    device: JSONObject,
    mine: Boolean,
    known: Boolean,
    online: Boolean,
    state: AppState,
    hwid: String,
    rename: (JSONObject) -> Unit,
    setName: (String) -> Unit,
    signOut: (JSONObject) -> Unit,
    delete: (JSONObject) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The match ignores case, so "TV" and "tv" both count. optString returns an empty string
        // for a missing key, so a missing field never matches.
        val isTv = device.optString("device_model").contains("tv", true) ||
                device.optString("platform").contains("tv", true)

        DeviceGlyph(isTv)

        // Информация об устройстве
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A blank name, or the literal text "null", falls back to device_model. The fallback
            // "Устройство" is used only when the device_model key is missing.
            Text(
                device.optString("local_name").takeIf { it.isNotBlank() && it != "null" }
                    ?: device.optString("device_model", "Устройство"),
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )

            Text(
                device.optString("platform") + if (mine) " · Это устройство" else "",
                color = muted,
                fontSize = 11.sp
            )

            // known is checked first, so a device with no activity data shows that message even
            // when online is true.
            val statusText = when {
                !known -> "Нет данных об активности"
                online -> "● В сети"
                else -> "● Не в сети"
            }
            // Only the online flag sets the colour, not known.
            Text(
                statusText,
                color = if (online) MintAccent else muted,
                fontSize = 12.sp
            )

            // Each timestamp line appears only when its field is non-blank and not the text
            // "null". Both lines pass the raw string to ExpiryFormat.format.
            device.optString("account_last_seen_at").takeIf { it.isNotBlank() && it != "null" }?.let {
                Text(
                    "Активность: ${ExpiryFormat.format(it)}",
                    color = muted,
                    fontSize = 11.sp
                )
            }

            device.optString("last_connected_at").takeIf { it.isNotBlank() && it != "null" }?.let {
                Text(
                    "Подключение: ${ExpiryFormat.format(it)}",
                    color = muted,
                    fontSize = 11.sp
                )
            }
        }

        // Блок действий справа
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // rename gets the whole device first, then setName receives its current local_name. A
            // literal "null" name becomes an empty string.
            TextButton(
                enabled = !state.busy,
                onClick = {
                    rename(device)
                    setName(device.optString("local_name").takeIf { it != "null" } ?: "")
                }
            ) { Text("Редактировать") }

            // Sign-out appears only when the device data sets can_sign_out and the row is not the
            // current device.
            if (device.optBoolean("can_sign_out") && !mine) {
                TextButton(
                    enabled = !state.busy,
                    onClick = { signOut(device) }
                ) { Text("Выйти", color = Color(0xFFD97706)) }
            }

            // Enabling depends on the separate hwid parameter, not on the device JSON. A blank or
            // "null" hwid disables deletion.
            IconButton(
                modifier = Modifier.remoteFocus(),
                enabled = !state.busy && hwid.isNotBlank() && hwid != "null",
                onClick = { delete(device) }
            ) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = "Удалить устройство",
                    tint = Color(0xFFB91C1C)
                )
            }
        }
    }
}
