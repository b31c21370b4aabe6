/*
 * Renders the rename dialog's save button, which sends the device's hwid and trimmed name to
 * renameDevice and then closes the dialog, clears the field and asks the caller to reload.
 */
package info.melromex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import org.json.JSONObject

// «Сохранить» в окне переименования устройства: недоступна, пока имя пустое или идёт запрос.
@Composable
fun RenameDeviceButton(
    model: AppViewModel,
    id: Int,
    device: JSONObject,
    state: AppState,
    name: String,
    setName: (String) -> Unit,
    close: () -> Unit,
    reloaded: () -> Unit,
) {
    MelromexButton(
        onClick = {
            model.renameDevice(
                id,
                device.getString("hwid"),
                name.trim()
            ) {
                close()
                setName("")
                // In DevicesPanel this increments revision, which reruns the loadDevices effect.
                reloaded()
            }
        },
        enabled = name.isNotBlank() && !state.busy
    ) { Text("Сохранить") }
}
