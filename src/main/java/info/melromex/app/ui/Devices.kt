/*
 * Device-management screens for a subscription. AccountDevices gathers candidate subscription ids
 * from the app state and picks one, then hands it to DevicesPanel. DevicesPanel polls
 * model.devices for that id every 30 seconds and passes the JSON result to DevicesPanelContent. It
 * opens rename, sign-out or delete dialogs for whatever device object a row hands back, and each
 * finished action bumps a reload counter that restarts the polling. DeviceGlyph draws a small
 * outline icon of a desktop or a handheld device.
 */
package info.melromex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import org.json.JSONObject

@Composable
fun AccountDevices(state: AppState, model: AppViewModel, close: () -> Unit) {
    val all = state.subscriptions
    // Metered id comes first, then the active one, then every subscription's "id". optInt yields 0
    // when "id" is missing, so the filter drops those, and distinct keeps first occurrences.
    // Example: metered 5, active 7, subscriptions [7, none, 9] gives [5, 7, 7, 0, 9], which
    // becomes [5, 7, 9].
    val ids = listOfNotNull(state.meteredSubscriptionId, state.activeSubscriptionId)
        .plus(all.map { it.optInt("id") })
        .filter { it > 0 }.distinct()
    var chosen by rememberSaveable { mutableStateOf<Int?>(null) }
    // A saved choice counts only while its id is still in the list; otherwise the first id is
    // used, so a vanished subscription never stays selected.
    val id = chosen?.takeIf { it in ids } ?: ids.firstOrNull()
    // With no ids, a spinner shows while refreshing, or else a hint; the early return skips the
    // panel.
    if (id == null) { OrbitPage("Устройства", close) {
        if (state.refreshing) CircularProgressIndicator(color = MintAccent) else Text("Устройства появятся после подключения подписки.", color = muted)
    }; return }
    // Keying by id discards the panel's remembered data, dialogs and reload count when the
    // subscription changes, so one subscription's devices are never shown under another.
    key(id) {
        DevicesPanel(id, state, model, ids, { chosen = it }, close)
    }
}

@Composable
fun DevicesPanel(id: Int, state: AppState, model: AppViewModel, ids: List<Int> = emptyList(), choose: (Int) -> Unit = {}, close: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Computed once per panel; any failure leaves it null instead of crashing composition.
    val currentHwid = remember { runCatching { info.melromex.app.data.DeviceIdentity(context).deviceHash() }.getOrNull() }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var renaming by remember { mutableStateOf<JSONObject?>(null) }
    var signingOut by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    // Restarts whenever id or reload changes. Cancellation is rethrown so a restart or leaving the
    // screen ends the loop normally. Any other error stops polling and sets failed until reload is
    // bumped, while the last fetched data stays on screen.
    LaunchedEffect(id, reload) {
        failed = false
        try { while (true) { data = model.devices(id); kotlinx.coroutines.delay(30_000) } }
        catch (error: kotlinx.coroutines.CancellationException) { throw error }
        catch (_: Exception) { failed = true }
    }
    // Closing is ignored while a request is running.
    OrbitPage("Устройства", { if (!state.busy) close() }) {
        DevicesPanelContent(ids, state, currentHwid, id, choose, data, { reload++ }, failed,
            { renaming = it }, { name = it }, { signingOut = it }, { deleting = it })
    }
    // per-device actions: rename, sign out, delete
    renaming?.let { device ->
        AlertDialog(onDismissRequest = { renaming = null }, title = {}, text = {
            OutlinedTextField(name, { name = it.take(60) }, label = { Text("Название") }, singleLine = true)
        }, confirmButton = {
            RenameDeviceButton(model, id, device, state, name, { name = it }, { renaming = null }) { reload++ }
        }, dismissButton = { TextButton({ renaming = null }) { Text("Отмена") } })
    }
    // Both the sign-out and delete actions identify the device by its "hwid" field, then close the
    // dialog and reload on completion.
    signingOut?.let { device ->
        AlertDialog(onDismissRequest = { signingOut = null }, title = {}, text = {},
            confirmButton = { MelromexButton({ model.signOutDevice(id, device.getString("hwid")) { signingOut = null; reload++ } }, enabled = !state.busy) {
                Text("Выйти") } },
            dismissButton = { TextButton({ signingOut = null }) { Text("Отмена") } })
    }
    // Unlike the sign-out dialog, this one cannot be dismissed while busy.
    deleting?.let { device ->
        AlertDialog(onDismissRequest = { if (!state.busy) deleting = null }, title = {}, text = {},
            confirmButton = { MelromexTextButton({ model.removeDevice(id, device.getString("hwid")) { deleting = null; reload++ } }, enabled = !state.busy) {
                Text("Удалить") } },
            dismissButton = { MelromexTextButton({ deleting = null }, enabled = !state.busy) { Text("Отмена") } })
    }
}

@Composable internal fun DeviceGlyph(desktop: Boolean) { val glow = neon; Canvas(Modifier.size(32.dp)) {
    val stroke = Stroke(2.dp.toPx())
    // Desktop draws a screen outline with a stand line under it; otherwise a tall rounded body
    // with a dot near its bottom.
    if (desktop) {
        drawRoundRect(glow, topLeft = Offset(2.dp.toPx(), 5.dp.toPx()), size = Size(32.dp.toPx(), 22.dp.toPx()), cornerRadius = CornerRadius(3.dp.toPx()), style = stroke)
        drawLine(glow, Offset(12.dp.toPx(), 31.dp.toPx()), Offset(24.dp.toPx(), 31.dp.toPx()), 2.dp.toPx())
    } else {
        drawRoundRect(glow, topLeft = Offset(9.dp.toPx(), 2.dp.toPx()), size = Size(18.dp.toPx(), 32.dp.toPx()), cornerRadius = CornerRadius(4.dp.toPx()), style = stroke)
        drawCircle(glow, 1.5.dp.toPx(), Offset(18.dp.toPx(), 29.dp.toPx()))
    }
} }
