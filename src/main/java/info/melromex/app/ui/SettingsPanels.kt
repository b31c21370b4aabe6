/*
 * Builds the Compose panels of the connection and personal settings: connection protection with an
 * IP check, Wi-Fi protection, lockdown instructions, per-app split, routing mode, appearance and
 * notification switches. Each panel keeps unsaved choices in local state that is keyed on the
 * matching `AppState` field, so stored values replace the edits whenever the model publishes new
 * state. Choices are written through `AppViewModel` calls such as `advanced`, `setSplit`,
 * `setMode` and `setTheme`. Save buttons are disabled while `state.busy` is set. Live tunnel data
 * comes from `TunnelRuntime`, and the direct-path probe comes from `NetworkTools`.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package info.melromex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.NetworkTools
import info.melromex.app.data.Personalization
import info.melromex.app.data.RoutingConfig
import info.melromex.app.data.RoutingMode
import info.melromex.app.data.SuiteRules
import info.melromex.app.platform.UserNotifications
import info.melromex.app.platform.WifiProtection
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Always-on VPN and "block connections without VPN" live in the system's VPN settings.
private fun openVpnSettings(context: Context) = runCatching {
    // Runs inside runCatching, so a device with no activity for the VPN settings action returns a
    // failed Result and does not crash. NEW_TASK is added because the given Context may not be an
    // Activity.
    context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun ProtectionPanel(close: () -> Unit) {
    // Kept for the Kill Switch button and for the check, which needs a Context for the direct
    // probe.
    val context = LocalContext.current
    // Tied to the composition, so leaving the panel cancels a check that is still running.
    val scope = rememberCoroutineScope()
    // Last check result. It stays null until the first check finishes, and until then no result
    // card is drawn.
    var report by remember { mutableStateOf<String?>(null) }
    // True while a check runs. It disables the check button so that two checks can't overlap.
    var checking by remember { mutableStateOf(false) }
    Panel("Защита соединения", close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Kill Switch не даёт трафику уйти мимо VPN, если соединение оборвалось: включите «Постоянная VPN» для MELROMEX в настройках Android.", color = muted)
            MelromexButton({ openVpnSettings(context) }, Modifier.fillMaxWidth()) { Text("Kill Switch · защита при обрыве") }
            Text("Проверка сравнивает адрес, под которым вас видят сайты, через VPN и напрямую.", color = muted, fontSize = 12.sp)
            MelromexOutlinedButton({
                // Set before launching so the button is disabled in the same frame as the tap.
                checking = true
                scope.launch {
                    report = try {
                        // A suspend call. It combines the tunnel probe and the direct probe into
                        // three text lines.
                        exitReport(context)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, not turned into the failure message, so a
                        // panel that closes mid-check doesn't write a report into state that is
                        // going away.
                        throw e
                    } catch (_: Exception) {
                        "Не удалось выполнить проверку"
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button can never
                        // stay disabled.
                        checking = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !checking) { Text("Проверить IP и DNS") }
            // A card is shown only after a check has produced text, whether that text is a report
            // or the failure message.
            report?.let { MatteCard { Text(it) } }
        }
    }
}

/**
 * The exit seen through the tunnel (the service's probe, only while connected) and the direct one
 * over the physical network; the same address on both means traffic is not protected.
 */
private suspend fun exitReport(context: Context): String {
    // Gives the address under `key` plus " · country" when a country is present. For example, ip
    // "A" with country "B" yields "A · B", and a blank country yields just "A". A JSON null comes
    // back from optString as the text "null", so that text is rejected along with blank values.
    fun place(exit: JSONObject, key: String) = exit.optString(key).takeIf { it.isNotBlank() && it != "null" }
        ?.let { ip -> ip + (exit.optString("country").takeIf { it.isNotBlank() }?.let { " · $it" } ?: "") }
    // A null `exitCheck` (no tunnel probe registered) leaves `vpn` null, so the report shows the
    // not-connected line.
    val vpn = TunnelRuntime.exitCheck?.invoke()
    // Any failure of the direct probe becomes null, which is reported as "не определён" and does
    // not abort the check.
    val direct = runCatching { NetworkTools.directExit(context) }.getOrNull()
    // IPv4 is preferred. IPv6 is used only when the tunnel probe has no usable ipv4 value.
    val through = vpn?.let { place(it, "ipv4") ?: place(it, "ipv6") }
    // The direct probe is read under the key "ip", not "ipv4" or "ipv6" as for the tunnel probe.
    val plain = direct?.let { place(it, "ip") }
    return listOf(
        "Через VPN: ${through ?: "VPN не подключён"}",
        "Напрямую: ${plain ?: "не определён"}",
        when {
            // Checked first, so a missing tunnel exit always gives the "connect first" verdict,
            // whatever the direct probe returned.
            through == null -> "Подключите VPN, чтобы проверить защиту."
            // The leak verdict is given only when a direct address was found and the raw tunnel
            // ipv4 text equals the raw direct ip text. Any other pair of results reports the
            // traffic as protected.
            plain != null && vpn?.optString("ipv4") == direct?.optString("ip") -> "Адреса совпадают: трафик идёт мимо VPN."
            else -> "Сайты видят адрес VPN, DNS-запросы идут через туннель."
        },
    ).joinToString("\n")
}

/**
 * Wi-Fi protection (WifiProtection): on Wi-Fi outside the trusted list the VPN starts by itself, or
 * a notification offers it. The network's name needs the location permission, asked when it is
 * turned on; without it every network counts as untrusted.
 */
@Composable
fun WifiProtectionCard(state: AppState, model: AppViewModel) = MatteCard {
    val context = LocalContext.current
    // Launchers have to be registered during composition, so the launcher is created here and only
    // launched from the switch callback. Its result callback is empty.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Trusted network names read from the stored personalization under "trusted_wifi".
    val trusted = Personalization.strings(state.personal, "trusted_wifi")
    // Read on each composition. It can be null when no network name is available, and then the
    // "trust this network" button is hidden.
    val ssid = WifiProtection.currentSsid(context)
    Text("Защита Wi-Fi", fontWeight = FontWeight.Bold)
    // The checked state comes from stored state, so the switch moves only once `model.advanced`
    // has published the new value.
    Switch(state.personal.optBoolean("auto_wifi"), { on ->
        model.advanced("auto_wifi", on)
        // Permissions are requested only when the switch is turned on. Turning it off just stores
        // false.
        if (on) location.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    })
    Text("В сети Wi-Fi вне списка доверенных VPN включается сам или приходит уведомление.", color = muted, fontSize = 12.sp)
    // Shown only for a known network that isn't trusted yet. The whole list is stored again as a
    // JSONArray with the current name added.
    ssid?.takeIf { it !in trusted }?.let { MelromexOutlinedButton({ model.advanced("trusted_wifi", JSONArray((trusted + it).toList())) }) { Text("Доверять сети «$it»") } }
    // One removal button per trusted name. Each click stores the list without that name.
    trusted.forEach { name -> MelromexOutlinedButton({ model.advanced("trusted_wifi", JSONArray((trusted - name).toList())) }) { Text("Убрать из доверенных: $name") } }
}

@Composable
fun LockdownPanel(close: () -> Unit) {
    // Needed only to start the system VPN settings screen.
    val context = LocalContext.current
    Panel("Блокировать небезопасную сеть", close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Android может пропускать в сеть только трафик через VPN. Пока MELROMEX не подключён, приложения останутся без интернета.", color = muted)
            Text("1. Откройте настройки VPN и выберите MELROMEX.")
            Text("2. Включите «Постоянная VPN».")
            Text("3. Включите «Блокировать соединения без VPN».")
            MelromexButton({ openVpnSettings(context) }, Modifier.fillMaxWidth()) { Text("Открыть настройки VPN") }
        }
    }
}

/**
 * Per-app split: all apps through VPN, only the ticked ones, or all but the ticked ones. Saving
 * stores the choice; a live connection takes it on the next connect, which the second button makes.
 */
@Composable
fun SplitAppsPanel(state: AppState, model: AppViewModel, connect: () -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    // The mode is one of "all", "include" or "exclude". The remember key resets this local edit
    // whenever stored personalization changes, for example after a save.
    var mode by remember(state.personal) { mutableStateOf(Personalization.split(state.personal)) }
    // Ticked package names, keyed the same way, so an unsaved selection is dropped when stored
    // personalization changes.
    var chosen by remember(state.personal) { mutableStateOf(Personalization.strings(state.personal, "packages")) }
    // Starts as an empty list and fills in once the package query finishes on the IO dispatcher.
    // The list is reloaded only if the Context changes.
    val apps by produceState(emptyList<Pair<String, String>>(), context) {
        value = withContext(Dispatchers.IO) {
            val manager = context.packageManager
            // Lists only apps with a launcher entry, as package-and-label pairs. The app's own
            // package is dropped, so it can't be ticked. `distinctBy` keeps one row per package
            // when a package has several launcher activities, and the list is sorted by label
            // without regard to case.
            manager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName to it.loadLabel(manager).toString() }
                .filter { it.first != context.packageName }
                .distinctBy { it.first }
                .sortedBy { it.second.lowercase() }
        }
    }
    // Live tunnel state, used only to decide whether the reconnect button is shown.
    val live by TunnelRuntime.state.collectAsState()
    // Rebuilt only when `connect` changes, so recompositions reuse the same click handler.
    val reconnect = remember(connect) { ReconnectAction(connect) }
    Panel("Приложения в обход VPN", close) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Раздельное туннелирование", Modifier.weight(1f))
                // Turning the switch on picks "exclude". Turning it off sets "all", but the ticked
                // packages are kept for the next time it is switched on.
                Switch(mode != "all", { mode = if (it) "exclude" else "all" })
            }
            if (mode != "all") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MelromexChoiceChip(mode == "exclude", { mode = "exclude" }, { Text("Кроме отмеченных") })
                    MelromexChoiceChip(mode == "include", { mode = "include" }, { Text("Только отмеченные") })
                }
                Text(if (mode == "exclude") "Отмеченные приложения работают без VPN." else "Через VPN работают только отмеченные приложения.", color = muted, fontSize = 12.sp)
                apps.forEach { (app, label) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(app in chosen, role = Role.Checkbox) { chosen = if (it) chosen + app else chosen - app },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so taps are handled only by the row's
                        // toggleable and are not counted twice.
                        Checkbox(app in chosen, null)
                        Text(label)
                    }
                }
            }
            // "Only ticked" with nothing ticked would leave the VPN with no traffic at all.
            MelromexButton({ model.setSplit(mode, chosen) { model.inform("Выбор сохранён") } }, Modifier.fillMaxWidth(), enabled = !state.busy && (mode != "include" || chosen.isNotEmpty())) {
                Text("Сохранить выбор")
            }
            // Offered only while the tunnel reports CONNECTED, since a saved split applies only on
            // the next connect.
            if (live.status == TunnelStatus.CONNECTED) MelromexOutlinedButton(reconnect, Modifier.fillMaxWidth()) { Text("Применить к подключению") }
        }
    }
}

/**
 * Routing mode and, for "only services", which services go through the VPN. `changed` runs after
 * the choice is stored, so a live connection can be prepared again with it.
 */
@Composable
fun NeonModes(state: AppState, model: AppViewModel, changed: () -> Unit, close: () -> Unit) {
    // SUBSCRIPTION isn't one of the choices offered here, so it is shown as SMART. With a stored
    // SUBSCRIPTION mode, pressing Apply without any change stores SMART.
    var mode by remember(state.mode) { mutableStateOf(state.mode.takeIf { it != RoutingMode.SUBSCRIPTION } ?: RoutingMode.SMART) }
    // The local service selection, reset whenever the stored services change.
    var services by remember(state.services) { mutableStateOf(state.services) }
    Panel("Режим работы", close) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf(
                RoutingMode.SMART to ("Умный" to "Российские сайты напрямую, остальное через VPN"),
                RoutingMode.SITES to ("Только сервисы" to "Через VPN идут только выбранные сервисы"),
                RoutingMode.ALL to ("Весь трафик" to "Все соединения через VPN"),
            ).forEach { (value, text) ->
                MelromexOutlinedButton({ mode = value }, Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        // A filled dot marks the locally picked mode, which may still be unsaved,
                        // and not the stored one.
                        Text((if (mode == value) "● " else "○ ") + text.first, fontWeight = FontWeight.SemiBold)
                        Text(text.second, color = muted, fontSize = 12.sp)
                    }
                }
            }
            // Service chips appear only for SITES. The selection is kept when another mode is
            // picked and is passed to `setMode` in every case.
            if (mode == RoutingMode.SITES) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The names offered are the keys of `RoutingConfig.services`. A click adds the
                // name if it is absent and removes it if it is present.
                RoutingConfig.services.keys.forEach { name ->
                    MelromexChoiceChip(name in services, { services = if (name in services) services - name else services + name }, { Text(name) })
                }
            }
            // `changed` is called in the same click, right after `setMode` has been invoked.
            MelromexButton({ model.setMode(mode, services); changed() }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Применить") }
        }
    }
}

@Composable
fun AppearancePanel(state: AppState, model: AppViewModel, close: () -> Unit) {
    val personal = state.personal
    Panel("Оформление", close) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Тема", fontWeight = FontWeight.SemiBold)
            // The theme is written through `setTheme`. The other appearance choices below go
            // through `advanced` with their own keys.
            ChoiceRow(listOf("dark" to "Тёмная", "light" to "Светлая", "auto" to "Как в системе"), state.theme, !state.busy) { model.setTheme(it) }
            Text("Анимации", fontWeight = FontWeight.SemiBold)
            // With no stored value, "full" is shown as selected.
            ChoiceRow(listOf("full" to "Все", "reduced" to "Меньше", "off" to "Без анимаций"), personal.optString("animations", "full"), !state.busy) { model.advanced("animations", it) }
            Text("Акцент", fontWeight = FontWeight.SemiBold)
            // With no stored value, "ocean" is shown as selected.
            ChoiceRow(listOf("ocean" to "Янтарь", "arctic" to "Лёд", "aurora" to "Сияние"), personal.optString("accent", "ocean"), !state.busy) { model.advanced("accent", it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Компактная главная", Modifier.weight(1f))
                // A missing key reads as false, so the compact home screen starts off.
                Switch(personal.optBoolean("home_compact"), { model.advanced("home_compact", it) }, enabled = !state.busy)
            }
            Text("Карточки на главной", fontWeight = FontWeight.SemiBold)
            // The home cards currently selected in the stored personalization.
            val selected = SuiteRules.cards(personal)
            // Display names for the card ids. The ids themselves come from `SuiteRules.homeCards`.
            val names = mapOf("map" to "Карта серверов", "quality" to "Качество соединения", "recent" to "Недавние серверы", "traffic" to "Скорость трафика", "subscription" to "Подписка")
            // One row per card id in `SuiteRules.homeCards`, drawn into this Column's scope.
            SuiteRules.homeCards.forEach { HomeCardRow(selected, it, names, model, state)(this) }
        }
    }
}

@Composable
private fun ChoiceRow(options: List<Pair<String, String>>, current: String, enabled: Boolean, choose: (String) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) -> MelromexChoiceChip(current == value, { choose(value) }, { Text(label) }, enabled = enabled) }
    }

// One switch per notification category; Wi-Fi protection has its own settings.
@Composable
fun NotificationPanel(state: AppState, model: AppViewModel, close: () -> Unit) {
    Panel("Уведомления", close) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The "wifi" category is left out here, since Wi-Fi protection has its own card.
            UserNotifications.titles.filterKeys { it != "wifi" }.forEach { (key, title) ->
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f))
                    // The default is true, so a category with no stored key counts as enabled.
                    Switch(state.personal.optBoolean("notify_$key", true), { model.advanced("notify_$key", it) }, enabled = !state.busy)
                }
            }
        }
    }
}
