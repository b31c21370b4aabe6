/*
 * Sheets and panels around a VPN session and paying for it. `ConnectionSheet` shows the live
 * tunnel, or in summary mode an ended one, and asks `connectSession` for that session's metered
 * charge. `SessionHistoryPanel` loads saved sessions and fills in missing charges through
 * `model.meteredSummary`. `TariffPanel` buys periods, and when the balance is short it replaces
 * itself with `TopupPanel` set to the due sum. `TopupPanel` loads payment methods and passes its
 * choice holders to `TopupPanelContent`. Request failures become placeholder text, while coroutine
 * cancellation is always rethrown.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.bytes
import info.melromex.app.data.ExpiryFormat
import info.melromex.app.data.MeteredSummary
import info.melromex.app.data.RewardCountdown
import info.melromex.app.data.SavedVpnSession
import info.melromex.app.data.UsageHistory
import info.melromex.app.vpn.CompletedVpnSession
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The live connection, or with `summary` the session that just ended with what it cost. A metered
 * session's charge is asked of the cabinet by its billing id. `autoClose` lets the sheet go by
 * itself after a few seconds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionSheet(
    tunnel: TunnelState,
    completed: CompletedVpnSession?,
    connectSession: suspend (UUID) -> MeteredSummary,
    summary: Boolean = false,
    autoClose: Boolean = false,
    close: () -> Unit,
) {
    // In summary mode the ended session's tunnel is shown, falling back to the live one when
    // `completed` is null. Outside summary mode it is always the live tunnel.
    val shown = if (summary) completed?.tunnel ?: tunnel else tunnel
    // `billing` is null unless in summary mode, so the live sheet never asks for a charge. Keying
    // `produceState` on it restarts the request when the billing id changes.
    val billing = shown.billingSessionId.takeIf { summary }
    var failed by remember { mutableStateOf(false) }
    // Starts as null. With a null `billing` the `let` yields null, and no request is made.
    val charge by produceState<MeteredSummary?>(null, billing) {
        try {
            value = billing?.let { connectSession(it) }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the sheet, or a new billing id, cancels the request instead
            // of marking it failed.
            throw e
        } catch (_: Exception) {
            // `charge` stays null, and the charge row switches from "считаем…" to "уточняется".
            failed = true
        }
    }
    // Keyed on `Unit`, so recompositions do not restart the 8-second timer, and `close` is called
    // at most once from here.
    if (autoClose) LaunchedEffect(Unit) { delay(8_000); close() }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = GraphitePanel) {
        Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (summary) "Сессия завершена" else "Подключение", style = MaterialTheme.typography.titleLarge)
            Text(shown.server.ifBlank { "Сервер не выбран" }, color = ice, fontSize = 18.sp)
            if (summary) {
                // connectedAt and endElapsed are both on the elapsedRealtime clock.
                val seconds = completed?.takeIf { it.tunnel.connectedAt > 0 }?.let { (it.endElapsed - it.tunnel.connectedAt).coerceAtLeast(0) / 1_000 }
                // Example: `connectedAt` 10_000 and `endElapsed` 75_500 give 65_500 ms, which is
                // 65 s after integer division. A negative span clamps to 0, and the row is left
                // out when `completed` is null or `connectedAt` is not positive.
                seconds?.let { SessionMetricRow("Длительность", RewardCountdown.format(it)) }
                SessionMetricRow("Загружено", bytes(shown.down))
                SessionMetricRow("Отправлено", bytes(shown.up))
                // Only sessions with a billing id get charge rows. Until the cabinet answers, a
                // single "Списано" row shows progress or failure.
                if (billing != null) charge.let {
                    if (it != null) {
                        SessionMetricRow("Оплачено время", RewardCountdown.format(it.verifiedSeconds))
                        SessionMetricRow("Списано", money(it.chargedKopeks))
                    } else SessionMetricRow("Списано", if (failed) "уточняется" else "считаем…")
                }
            } else {
                SessionMetricRow("Состояние", when (shown.status) {
                    TunnelStatus.CONNECTED -> "подключено"
                    TunnelStatus.STARTING -> "подключается"
                    TunnelStatus.STOPPING -> "отключается"
                    else -> "не подключено"
                })
                // Response time is shown only while connected, and only for a positive probe
                // value.
                if (shown.status == TunnelStatus.CONNECTED && shown.probeMillis > 0) SessionMetricRow("Отклик", "${shown.probeMillis} мс")
                shown.lastSwitch?.let { SessionMetricRow("Переключение", it) }
                shown.notice?.let { Text(it, color = muted, fontSize = 13.sp) }
                TrafficChart(shown)
            }
            MelromexButton(close, Modifier.fillMaxWidth()) { Text("Готово") }
        }
    }
}

/**
 * Finished sessions of this account, newest first. A metered session whose charge is not known yet
 * asks the cabinet for it and keeps it with the session.
 */
@Composable
fun SessionHistoryPanel(account: Long?, model: AppViewModel, close: () -> Unit) {
    val context = LocalContext.current
    // The history store is fetched once per context and reused across recompositions.
    val history = remember(context) { UsageHistory.get(context) }
    val revision by UsageHistory.sessionChanges.collectAsState()
    // Reloads on the IO dispatcher when the account changes or `sessionChanges` emits a new
    // revision. A null account gives an empty list without touching storage.
    val sessions by produceState(emptyList<SavedVpnSession>(), account, revision) {
        value = if (account == null) emptyList() else withContext(Dispatchers.IO) { history.sessions(account) }
    }
    LaunchedEffect(sessions) {
        // Handles at most 10 metered sessions with no stored charge per loaded list, one request
        // at a time. A failure on one session moves on to the next.
        for (session in sessions.filter { it.billingId != null && it.charge == null }.take(10)) {
            try {
                val charged = model.meteredSummary(session.billingId!!).chargedKopeks
                // A non-empty list is only loaded for a non-null account, so `account` is set
                // whenever there is a session to update here.
                withContext(Dispatchers.IO) { history.updateCharge(account!!, session.id, charged) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Unknown charges stay blank; the next opening asks again.
            }
        }
    }
    Panel("История сессий", close) {
        // The hint shows for an empty list, and the loop below then draws nothing.
        if (sessions.isEmpty()) Text("Здесь появятся завершённые VPN-сессии", color = muted)
        sessions.forEach { session ->
            MatteCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(session.server.serverNameWithoutFlag(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    session.charge?.let { Text(money(it), color = neon, fontWeight = FontWeight.SemiBold) }
                }
                // `endedAt` is epoch milliseconds. It is turned into a UTC ISO-8601 string because
                // `ExpiryFormat.format` takes a string.
                Text(ExpiryFormat.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(session.endedAt), ZoneOffset.UTC).toString()), color = muted, fontSize = 12.sp)
                Text("${RewardCountdown.format(session.seconds)} · ↓ ${bytes(session.down)} · ↑ ${bytes(session.up)}", color = ice, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Balance top-up around TopupPanelContent: loads the payment methods, keeps the choices. With
 * `fixedAmount` the sum is one hour of hourly access, since it is opened when the balance ran out.
 */
@Composable
fun TopupPanel(state: AppState, model: AppViewModel, open: (String) -> Unit, fixedAmount: Boolean = false, due: Long? = null, close: () -> Unit) {
    // The sum to pay. With `fixedAmount` it is the hourly rate, meaning one hour. Otherwise it is
    // the shortfall passed in `due` by `TariffPanel`, or null for a free top-up.
    val missing = state.meteredRate.takeIf { fixedAmount } ?: due
    // Prefills the field, for example 1234 kopeks as "12.34", or leaves it empty when there is no
    // sum. Because `remember` has no key, a later change of `missing` does not refill it.
    val amount = remember { mutableStateOf(missing?.let { plainRoubles(it) } ?: "") }
    val method = remember { mutableStateOf<JSONObject?>(null) }
    val methods = remember { mutableStateOf<List<JSONObject>?>(null) }
    val failed = remember { mutableStateOf(false) }
    val option = remember { mutableStateOf<String?>(null) }
    // Payment methods load once. `methods` stays null while loading and after a failure, in which
    // case `failed` is set.
    LaunchedEffect(Unit) {
        try {
            methods.value = model.paymentMethods()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed.value = true
        }
    }
    OrbitPage("Пополнение баланса", close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // All choices are passed as state holders, so `TopupPanelContent` reads and writes the
            // same values this panel remembers.
            TopupPanelContent(missing, state, fixedAmount, amount, method, methods, failed, option, model, open)
        }
    }
}

/**
 * "Продлить доступ": each tariff's periods with their prices; a period is bought from the balance
 * (PurchaseTariff), and when the balance is short the top-up opens for the rest.
 */
@Composable
fun TariffPanel(state: AppState, model: AppViewModel, open: (String) -> Unit, close: () -> Unit) {
    // `tariffs` is null while loading. Any failure gives an empty list, so the page then shows no
    // cards.
    val tariffs by produceState<List<JSONObject>?>(null) { value = runCatching { model.tariffs() }.getOrDefault(emptyList()) }
    var topup by remember { mutableStateOf<Long?>(null) }
    // While `topup` holds a shortfall, the top-up page is returned in place of the tariff page.
    // Closing it clears `topup` and brings the tariffs back.
    topup?.let { return TopupPanel(state, model, open, due = it) { topup = null } }
    OrbitPage("Продлить доступ", close) {
        tariffs?.forEach { tariff ->
            MatteCard {
                Text(tariff.optString("name"), fontWeight = FontWeight.Bold)
                val periods = tariff.getJSONArray("periods")
                for (index in 0 until periods.length()) {
                    val period = periods.getJSONObject(index)
                    MelromexOutlinedButton({
                        // Each click passes a freshly generated random UUID string. The purchase
                        // gets two callbacks: one stores a shortfall in `topup`, the other closes
                        // this page.
                        model.buyTariff(tariff.getInt("id"), period.getInt("days"), UUID.randomUUID().toString(), period, { topup = it }, close)
                    }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("${period.getInt("days")} дн. · ${money(period.getLong("price_kopeks"))}") }
                }
            }
        }
    }
}

// "12.34" for 1234 kopeks, the form ProductRules.parseMoney reads back.
private fun plainRoubles(kopeks: Long) = "${kopeks / 100}.${(kopeks % 100).toString().padStart(2, '0')}"

/**
 * The amount part of the top-up form: current balance, then the sum, and the chosen method once
 * one is picked.
 */
@Composable
fun TopupAmountCard(state: AppState, fixedAmount: Boolean, missing: Long?, amount: MutableState<String>, method: MutableState<JSONObject?>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.balance?.let { Text("Баланс: ${money(it)}", color = muted) }
        // A fixed sum is shown as a headline only when it is known. Otherwise the editable field
        // appears, even with `fixedAmount` set.
        if (fixedAmount && missing != null) Text(money(missing), fontSize = 30.sp, fontWeight = FontWeight.Bold)
        else OutlinedTextField(
            amount.value,
            // Digits and one separator only; the sum is checked against the method's limits below.
            { value -> amount.value = value.filter { it.isDigit() || it == ',' || it == '.' }.take(9) },
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
            label = { Text("Сумма, ₽") },
            singleLine = true,
        )
        method.value?.let { Text("Способ: ${name(it)}", color = muted, fontSize = 12.sp) }
    }
}

/**
 * One row with the sum to be charged, given in kopeks and formatted by `money`.
 */
@Composable
fun TopupChargeCard(amount: Long) = Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
    Text("К оплате", Modifier.weight(1f), color = muted)
    Text(money(amount), fontWeight = FontWeight.Bold)
}

/**
 * Matches on either field. For example, type "card" with id "USDT_Crypto" still counts, because
 * the id check ignores case.
 */
internal fun isCrypto(method: JSONObject): Boolean =
    method.optString("type") == "crypto" || method.optString("id").contains("crypto", ignoreCase = true)

/**
 * A missing name reads as blank, and a JSON null reads as the text "null". Both fall back to the
 * id.
 */
internal fun name(item: JSONObject): String = item.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: item.optString("id")

/**
 * The subscription has no free device slot: this device can take one only after another leaves.
 */
@Composable
fun DeviceLimitPanel(state: AppState, model: AppViewModel, open: (String) -> Unit, close: () -> Unit) {
    // Offers two places to free a slot, both opened through `open` by key: one subscription's
    // devices ("device-list:<id>") or every device on the account ("devices").
    Panel("Лимит устройств", close) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("На подписке уже подключено максимальное число устройств.", fontSize = 17.sp)
            Text("Отключите устройство, которым больше не пользуетесь, и подключитесь снова.", color = muted)
            // Shown only when there is an active subscription, and disabled while the app is busy.
            state.activeSubscriptionId?.let { id ->
                MelromexButton({ open("device-list:$id") }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Устройства подписки") }
            }
            MelromexOutlinedButton({ open("devices") }, Modifier.fillMaxWidth()) { Text("Все устройства аккаунта") }
            // The hint about another subscription appears only when the account has more than one.
            if (state.subscriptions.size > 1) Text("Или выберите другую подписку в аккаунте.", color = muted, fontSize = 12.sp)
        }
    }
}
