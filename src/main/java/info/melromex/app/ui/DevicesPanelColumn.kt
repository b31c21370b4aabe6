package info.melromex.app.ui

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
        // Кнопка-выпадашка: показывает текущую подписку,
        // по нажатию разворачивается список всех.
        if (subscriptions.size > 1) {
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
                    subscriptions.forEach { subId ->
                        DropdownMenuItem(
                            text = { Text(subscriptionTitle(state, subId)) },
                            onClick = {
                                expanded = false
                                chooseSubscription(subId)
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
        // limit is used only while response is null.
        val deviceLimit = response?.optInt("device_limit") ?: subscriptionLimit
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = GraphitePanel,
            border = BorderStroke(1.dp, SurfaceStroke)
        ) {
            DevicePanelHeader(state, deviceLimit, response, revision)
        }
        when {
            failed -> {
                Text(
                    "Не удалось получить список. Попробуйте ещё раз.",
                    color = ice
                )
            }
            // An error takes precedence over the spinner. After a failed reload the earlier list
            // can still appear under the error text.
            response == null -> CircularProgressIndicator()
        }
        val devices = response?.optJSONArray("devices")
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
                val isThisDevice = hwid == thisDevice
                // True only when the key exists with a non-null value. Otherwise the dot and its
                // spacer are left out, rather than shown as offline.
                val hasOnline = !device.isNull("online") && device.has("online")
                val isOnline = hasOnline && device.optBoolean("online")
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = GraphitePanel,
                    border = BorderStroke(1.dp, if (isThisDevice) MintAccent else SurfaceStroke)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Индикатор «онлайн» — только если панель возвращает это поле.
                            if (hasOnline) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .background(
                                            if (isOnline) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                            CircleShape
                                        )
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            Column(Modifier.weight(1f)) {
                                // A blank model falls back to a generic label.
                                Text(
                                    device.optString("model").ifBlank { "Устройство" }
                                        .ifBlank { hwid },
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                if (isThisDevice) {
                                    Text(
                                        "это устройство",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            // The dialog opens prefilled with the current model name. Save stays
                            // disabled while the field is blank.
                            IconButton(
                                onClick = { renaming = device; name = device.optString("model") },
                                enabled = !state.busy
                            ) {
                                Icon(
                                    Icons.Default.Edit,
                                    contentDescription = "Переименовать"
                                )
                            }
                            IconButton(
                                onClick = { signingOut = device },
                                enabled = !state.busy
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ExitToApp,
                                    contentDescription = "Выйти из подписки"
                                )
                            }
                        }
                    }
                }
            }
        }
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
                MelromexButton(
                    onClick = {
                        val hwidLocal = device.getString("hwid")
                        model.renameDevice(
                            id,
                            hwidLocal,
                            name.trim()
                        ) {
                            // The dialog closes and the list reloads only from the completion
                            // callback.
                            renaming = null
                            revision++
                        }
                        Unit
                    },
                    enabled = name.isNotBlank() && !state.busy
                ) { Text("Сохранить") }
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

/** Как подписка называется в переключателе устройств. */
private fun subscriptionTitle(state: AppState, id: Int): String {
    // A metered subscription shows its tariff name when known, and a generic label otherwise. Any
    // other subscription shows its number, e.g. id 42 gives "Подписка #42".
    if (id == state.meteredSubscriptionId) {
        return state.meteredTariffName ?: "Почасовая подписка"
    }
    return "Подписка #$id"
}
