package info.melromex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.ProductRules
import info.melromex.app.data.Profile
import info.melromex.app.data.RoutingMode
import info.melromex.app.data.SubscriptionDays
import info.melromex.app.data.SuiteRules
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home: the power button with the connection status, the routing mode, the server list (`content`)
 * and the cards chosen in Appearance, in their chosen order.
 */
@Composable
fun HomeDashboard(
    state: AppState,
    tunnel: TunnelState,
    liveCharge: Long?,
    onConnect: () -> Unit,
    onTab: () -> Unit,
    onModes: () -> Unit,
    content: @Composable () -> Unit,
) {
    val active = state.subscriptions.firstOrNull { it.optInt("id") == state.activeSubscriptionId } ?: state.subscriptions.firstOrNull()
    // Hourly access is paid by time, so it shows the rate instead of days left.
    val days = if (state.meteredAccess) null else SubscriptionDays.remaining(active?.optString("end_date"), state.imported?.expiry)
    val metered = tunnel.billingSessionId != null
    Box(Modifier.fillMaxSize()) {
        HomeIslandBackdrop(Modifier.matchParentSize())
        WinterBalanceGlow(Modifier.matchParentSize(), state.balance)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WinterPageTitle("MELROMEX")
            PowerControl(
                tunnel = tunnel,
                enabled = !state.busy,
                days = days,
                hourlyRate = if (state.meteredAccess) "${money(state.meteredRate)} / час" else null,
                click = onConnect,
                compact = state.personal.optBoolean("home_compact"),
            )
            Text(
                when (tunnel.status) {
                    TunnelStatus.CONNECTED -> tunnel.server.ifBlank { "VPN подключён" }
                    TunnelStatus.STARTING -> "Подключаемся…"
                    TunnelStatus.STOPPING -> "Отключаемся…"
                    // Logged out and with no servers, the button sets this device up instead.
                    else -> if (!state.loggedIn && state.imported == null) "Нажмите, чтобы получить доступ" else "VPN выключен"
                },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            if (metered && liveCharge != null) Text("Списано за сессию: ${money(liveCharge)}", color = muted)
            state.meteredBudgetSeconds?.takeIf { state.meteredAccess }?.let { Text("Оплачено времени: ${it / 3_600} ч ${it % 3_600 / 60} мин", color = muted) }
            MelromexOutlinedButton(onModes, Modifier.widthIn(min = 220.dp)) { Text("Режим: ${modeTitle(state.mode)}") }
            Box(Modifier.fillMaxWidth().height(420.dp)) { content() }
            SuiteRules.cards(state.personal).forEach { card -> HomeCard(card, state, tunnel, onTab, active) }
        }
    }
}

private fun modeTitle(mode: RoutingMode) = when (mode) {
    RoutingMode.SMART -> "умный"
    RoutingMode.SITES -> "только сервисы"
    RoutingMode.ALL -> "весь трафик"
    RoutingMode.SUBSCRIPTION -> "по подписке"
}

@Composable
private fun HomeCard(card: String, state: AppState, tunnel: TunnelState, onTab: () -> Unit, active: org.json.JSONObject?) {
    val profiles = if (state.meteredAccess) state.meteredServers else state.imported?.profiles.orEmpty()
    val connectedId = tunnel.profileId.takeIf { tunnel.status == TunnelStatus.CONNECTED }
    when (card) {
        "map" -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The full server list is its own tab only with hourly access.
            if (state.meteredAccess) MelromexTextButton(onTab, Modifier.align(Alignment.End)) { Text("Локации →", fontSize = 11.sp) }
            ServerMap(profiles, state.imported?.selectedId ?: state.selectedMeteredServer, connectedId, onTab)
        }
        "quality" -> {
            NetworkRecoveryCard()
            if (tunnel.status == TunnelStatus.CONNECTED) MatteCard {
                Text("Качество соединения", fontWeight = FontWeight.SemiBold)
                Text(
                    when (tunnel.quality) {
                        "good" -> "Хорошее · ${tunnel.probeMillis} мс"
                        "slow" -> "Медленное · ${tunnel.probeMillis} мс"
                        "recovering" -> "Восстанавливается"
                        "offline" -> "Нет сети"
                        else -> "Проверяется"
                    },
                    color = ice,
                )
                tunnel.lastSwitch?.let { Text("Переключение: $it", color = muted, fontSize = 12.sp) }
            }
        }
        "recent" -> profiles.filter { it.id in state.recent }.sortedBy { state.recent.indexOf(it.id) }.takeIf { it.isNotEmpty() }?.let { recent ->
            MatteCard {
                Text("Недавние серверы", fontWeight = FontWeight.SemiBold)
                recent.take(3).forEach { Text("${it.name.serverNameWithoutFlag()}${if (it.id == connectedId) " · подключён" else ""}", color = ice) }
            }
        }
        "traffic" -> TrafficChart(tunnel, state.trafficTotal)
        "subscription" -> if (active != null) MatteCard {
            Text(ProductRules.subscriptionTitle(active), fontWeight = FontWeight.SemiBold)
            SubscriptionDays.remaining(active.optString("end_date"), null)?.let { Text("Осталось ${SubscriptionDays.label(it)}", color = ice) }
            state.balance?.let { Text("Баланс: ${money(it)}", color = muted) }
        }
    }
}

/**
 * The compact server list on Home; a pick goes through beforeConnect and then connects.
 */
@Composable
internal fun HomeDashboardContent(
    model: AppViewModel,
    serverProfiles: List<Profile>,
    appState: State<AppState>,
    exhaustedDuringSession: MutableState<Boolean>,
    tab: MutableIntState,
    panel: MutableState<String?>,
    historyAccount: Long?,
    sessionIntro: SharedPreferences,
    paymentScope: CoroutineScope,
    entryContext: Context,
    pendingFirstConnect: MutableState<(() -> Unit)?>,
    connect: () -> Unit,
    serverPings: MutableState<Map<String, Long?>>,
    tunnel: State<TunnelState>,
) = ServerPickerContent(
    model, serverProfiles, appState, exhaustedDuringSession, tab, panel, historyAccount, sessionIntro, paymentScope,
    entryContext, pendingFirstConnect, connect, serverPings, tunnel,
)()

internal fun serverSelectAction(
    historyAccount: Long?,
    sessionIntro: SharedPreferences,
    paymentScope: CoroutineScope,
    state: State<AppState>,
    exhaustedDuringSession: MutableState<Boolean>,
    tab: MutableIntState,
    panel: MutableState<String?>,
    model: AppViewModel,
    entryContext: Context,
    pendingFirstConnect: MutableState<(() -> Unit)?>,
): (() -> Unit) -> Unit = BeforeConnectFromServerPicker(
    historyAccount, sessionIntro, paymentScope, state, exhaustedDuringSession, tab, panel, model, entryContext, pendingFirstConnect,
)

internal fun serverConnectAction(tab: MutableIntState, panel: MutableState<String?>, model: AppViewModel, connect: () -> Unit): () -> Unit =
    ServerPickerFinishSelection(model, connect, tab, panel)

/**
 * Runs before every connect with hourly access. An empty balance opens "empty-balance" instead
 * (`session` false: not a drop mid-session). The first session of an account with no billing
 * history opens "first-session", which runs `proceed` once the user confirms; `prefs` remembers per
 * account that it was shown. Without hourly access `proceed` runs at once.
 */
fun beforeConnect(
    account: Long?,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    state: State<AppState>,
    session: MutableState<Boolean>,
    tab: MutableIntState,
    panel: MutableState<String?>,
    model: AppViewModel,
    context: Context,
    deferred: MutableState<(() -> Unit)?>,
    proceed: () -> Unit,
) {
    if (!state.value.meteredAccess) return proceed()
    if (state.value.meteredBudgetSeconds == 0L) {
        session.value = false
        panel.value = "empty-balance"
        return
    }
    if (prefs.getBoolean(account.toString(), false)) return proceed()
    scope.launch {
        if (withContext(Dispatchers.IO) { hasBillingHistory(context, account) }) proceed()
        else {
            deferred.value = proceed
            panel.value = "first-session"
        }
    }
}

// After a server is picked: back to Home with no panel over it, then connect.
fun finishServerSelection(model: AppViewModel, connect: () -> Unit, tab: MutableIntState, panel: MutableState<String?>) {
    tab.intValue = 0
    panel.value = null
    connect()
}

// Settings that change routing apply to a live connection by connecting again; when off, they wait.
fun reconnectIfActive(connect: () -> Unit) {
    if (TunnelRuntime.state.value.status == TunnelStatus.CONNECTED) connect()
}
