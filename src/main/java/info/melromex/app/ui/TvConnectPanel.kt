/*
 * Shows a pairing screen for connecting to a TV with a code. The user can type the eight-digit
 * code shown on the TV and submit it through inspectTv, or call startTvPairing to show a code on
 * this device instead. The typed code is kept in saveable local state. Every input is disabled
 * while state.busy is true.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import info.melromex.app.AppState
import info.melromex.app.AppViewModel

@Composable
fun TvConnectPanel(state: AppState, model: AppViewModel, close: () -> Unit) {
    // rememberSaveable keeps the typed digits when the screen is recreated. The code starts empty,
    // so the connect button starts disabled.
    var code by rememberSaveable { mutableStateOf("") }
    OrbitPage("Подключение по коду", close) {
        PairingCard {
            Text("Введите код, показанный на телевизоре.")
        }
        PairingCard {
            OutlinedTextField(
                code,
                // Only ASCII digits are accepted, at most 8 of them
                { code = it.filter { c -> c in '0'..'9' }.take(8) },
                Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Код") },
                placeholder = { Text("00000000") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Because the filter caps input at 8 digits, length 8 means a full code. For example,
            // pasting "12-34 5678" leaves "12345678", which enables the button.
            OrbitButton(
                { model.inspectTv(code) },
                Modifier.fillMaxWidth(),
                enabled = code.length == 8 && !state.busy
            ) {
                Text("Подключить")
            }
            Text(
                "Подтверждайте вход только на своём устройстве.",
                color = muted
            )
        }
        // This button passes no code, so it works whatever has been typed. It is disabled only
        // while busy.
        MelromexOutlinedButton(
            model::startTvPairing,
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) {
            Text("Показать код на этом устройстве")
        }
    }
}
