package info.melromex.app.ui

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import info.melromex.app.AppState
import info.melromex.app.AppViewModel

import org.json.JSONObject

/** Страница «Устройства» — список устройств подписки. */
@Composable
internal fun DevicesPanel(
    model: AppViewModel,
    state: AppState,
    /** Id всех подписок аккаунта — для переключателя, когда их несколько. */
    subscriptions: List<Int>,
    /** Устройство, на котором мы сейчас находимся — помечаем в списке. */
    thisDevice: String,
    close: () -> Unit,
) {
    /** Подписка, чьи устройства показываем. По умолчанию — активная сессия. */
    var panelSubscription by remember(state.activeSubscriptionId) { mutableStateOf(state.activeSubscriptionId) }
    // With no subscription selected the page renders nothing, including the dialogs below. The
    // selection is reset to the active session whenever state.activeSubscriptionId changes.
    val id = panelSubscription ?: return
    // This sets the local selection as well as telling the model, so the panel switches to the new
    // id at once instead of waiting for a new state.
    val chooseSubscription: (Int) -> Unit = { next ->
        model.chooseSubscription(next)
        panelSubscription = next
    }
    // Отчёт мог быть запрошен для другой подписки — сбросим на смене.
    var response by remember(state.activeSubscriptionId) { mutableStateOf<JSONObject?>(null) }
    // Bumped after a successful rename to force a reload. It is not keyed on the subscription, so
    // it survives switching.
    var revision by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    // Подтверждение выхода из подписки и её удаления.
    var signingOut by remember { mutableStateOf<JSONObject?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Какое устройство переименовывается прямо сейчас.
    var renaming by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    // Runs again when the shown subscription changes or revision is bumped. The old response is
    // not cleared here, so the previous list stays on screen until the new one arrives.
    LaunchedEffect(id, revision) {
        failed = false
        try {
            response = model.loadDevices(id)
        } catch (error: Exception) {
            Log.w("MelroMex", "Devices", error)
            failed = true
        }
    }

    OrbitPage("Устройства", close) {
        DevicesPanelContent(subscriptions, state, thisDevice, id, chooseSubscription, response, { revision++ }, failed,
            { renaming = it }, { name = it }, { signingOut = it }, { deleting = it })
    }

    // Переименование устройства: по успеху закрываем окно и перезагружаем список.
    renaming?.let { device ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    placeholder = { Text("Имя устройства") }
                )
            },
            confirmButton = {
                RenameDeviceButton(model, id, device, state, name, { name = it }, { renaming = null }) { revision++ }
            }
        )
    }

    signingOut?.let { selected ->
        SwipeConfirmDialog(
            title = "ВЫЙТИ ИЗ ПОДПИСКИ",
            message = "Подписка «${selected.optString("label")}» исчезнет с этого устройства, но не из учётной записи — вернуть её можно будет ключом доступа в настройках. Оплаченный срок и оставшиеся устройства сохранятся.",
            confirmLabel = "ВЫЙТИ ИЗ ПОДПИСКИ",
            onConfirm = {
                model.signOutSubscription {
                    signingOut = null
                    // Локально отсоединяемся сразу и переключаемся на другую подписку.
                    model.detachDeviceLocally {
                        // If no other subscription exists, the panel stays on the id it was
                        // showing. The list used here is the one captured when this dialog was
                        // composed.
                        subscriptions.firstOrNull { it != id }
                            ?.let { next -> chooseSubscription(next) }
                    }
                }
            },
            onDismiss = { signingOut = null }
        )
    }

    // Подтверждение удаления подписки из учётной записи.
    deleting?.let { selected ->
        SwipeConfirmDialog(
            title = "УДАЛИТЬ ПОДПИСКУ",
            message = "Подписка «${selected.optString("label")}» будет удалена и з учётной записи безвозвратно вместе с устройствами. Восстановить её будет нельзя.",
            confirmLabel = "УДАЛИТЬ ПОДПИСКУ",
            onConfirm = {
                model.deleteSubscription {
                    deleting = null
                    // Удалённая подписка уже недоступна — переключаемся на другую.
                    model.detachDeviceLocally {
                        // Same fallback as for sign-out: the first other subscription in the list,
                        // or no switch if there is none.
                        subscriptions.firstOrNull { it != id }
                            ?.let { next -> chooseSubscription(next) }
                    }
                }
            },
            onDismiss = { deleting = null }
        )
    }
}

/**
 * Страница устройств одной подписки: переключатель подписок, заголовок с лимитом, ошибка с
 * повтором и строки устройств. Действия над строкой уходят наверх, диалоги держит вызывающий.
 */
@Composable
internal fun ColumnScope.DevicesPanelContent(
    ids: List<Int>,
    state: AppState,
    currentHwid: String?,
    id: Int,
    choose: (Int) -> Unit,
    data: JSONObject?,
    reload: () -> Unit,
    failed: Boolean,
    rename: (JSONObject) -> Unit,
    setName: (String) -> Unit,
    signOut: (JSONObject) -> Unit,
    delete: (JSONObject) -> Unit,
) {
        // Кнопка-выпадашка: показывает текущую подписку,
        // по нажатию разворачивается список всех.
        if (ids.size > 1) {
            // Remembered inside the branch, so the menu state is dropped whenever the switcher is
            // hidden.
            var expanded by remember { mutableStateOf(false) }
            // The Box anchors the dropdown to the button.
            Box {
                MelromexOutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    onClick = { expanded = true }
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(subscriptionTitle(state, id), maxLines = 1)
                        Icon(DSIcons.ChevronDown, contentDescription = null)
                    }
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    ids.forEach { subId ->
                        DropdownMenuItem(
                            text = { Text(subscriptionTitle(state, subId)) },
                            onClick = {
                                expanded = false
                                choose(subId)
                            }
                        )
                    }
                }
            }
        }
        // device_limit берём из ответа панели devices/<id>, а пока его нет —
        // из state.subscriptions.
        val subscriptionLimit = state.subscriptions.firstOrNull { it.optInt("id") == id }
            ?.optInt("device_limit")
        // Once a response exists, optInt returns 0 for a missing key, so the subscription's own
        // limit is used only while data is null.
        val deviceLimit = data?.optInt("device_limit") ?: subscriptionLimit
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = GraphitePanel,
            border = BorderStroke(1.dp, SurfaceStroke)
        ) {
            DevicePanelHeader(state, deviceLimit, data)
        }
        when {
            failed -> {
                Text(
                    "Не удалось получить список. Попробуйте ещё раз.",
                    color = ice
                )
                MelromexOutlinedButton(reload) { Text("Повторить") }
            }
            // An error takes precedence over the spinner. After a failed reload the earlier list
            // can still appear under the error text.
            data == null -> CircularProgressIndicator()
        }
        val devices = data?.optJSONArray("devices")
        // The hint appears only when the array is present and empty. A response without a
        // "devices" key shows neither the hint nor any rows.
        if (devices != null && devices.length() == 0) {
            Text(
                "Устройства пока не зарегистрированы. Обновите подписку на устройстве, чтобы оно появилось в панели.",
                color = muted
            )
        }
        devices?.let { array ->
            for (i in 0 until array.length()) {
                val device = array.getJSONObject(i)
                val hwid = device.optString("hwid")
                val isThisDevice = hwid == currentHwid
                // True only when the key exists with a non-null value. Otherwise the row says that
                // there is no activity data, rather than offline.
                val hasOnline = !device.isNull("online") && device.has("online")
                val isOnline = hasOnline && device.optBoolean("online")
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = GraphitePanel,
                    border = BorderStroke(1.dp, if (isThisDevice) MintAccent else SurfaceStroke)
                ) {
                    DeviceRow(device, isThisDevice, hasOnline, isOnline, state, hwid, rename, setName, signOut, delete)
                }
            }
        }
}

/** Как подписка называется в переключателе устройств. */
private fun subscriptionTitle(state: AppState, id: Int): String {
    // A metered subscription shows its tariff name when known, and a generic label otherwise. Any
    // other subscription shows its number, e.g. id 42 gives "Подписка #42".
    if (id == state.meteredSubscriptionId) {
        return state.meteredTariffName ?: "Почасовая подписка"
    }
    return "Подписка #$id"
}

// «N из M устройств» над списком; без лимита — просто число.
@Composable
internal fun DevicePanelHeader(state: AppState, deviceLimit: Int?, response: JSONObject?) = Column(Modifier.fillMaxWidth().padding(14.dp)) {
    Text("Устройства подписки", color = muted, fontSize = 12.sp)
    val count = response?.optJSONArray("devices")?.length()
    val limit = deviceLimit ?: 0
    Text(
        (count?.toString() ?: "—") + if (limit > 0) " из $limit" else " · без ограничения",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
    if (limit > 0 && count != null && count >= limit) {
        Text("Лимит устройств исчерпан. Удалите ненужное, чтобы подключить новое.", color = muted, fontSize = 12.sp)
    }
    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
}

/**
 * Необратимое действие подтверждается сдвигом ползунка до конца: случайное касание его не
 * запускает, отпущенный раньше ползунок возвращается в начало.
 */
@Composable
fun SwipeConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    var swipe by remember { mutableFloatStateOf(0f) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message, color = muted)
                Text("Сдвиньте до конца: $confirmLabel", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Slider(swipe, { swipe = it }, onValueChangeFinished = { if (swipe >= .95f) onConfirm() else swipe = 0f })
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
