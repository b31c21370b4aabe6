package info.melromex.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.AppRelease
import info.melromex.app.data.Profile
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The whole UI: theme, the state the screens share, the background loops, then MelromexAppContent.
 * `authenticate` is the system PIN or biometric prompt; every account unlock goes through it.
 */
@Composable
fun MelromexApp(
    model: AppViewModel,
    connect: () -> Unit,
    disconnect: () -> Unit,
    openUrl: (String) -> Unit,
    authenticate: ((Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val state = model.state.collectAsState()
    val tunnel = TunnelRuntime.state.collectAsState()
    val completed = TunnelRuntime.completed.collectAsState()
    val tab = remember { mutableIntStateOf(0) }
    val panel = remember { mutableStateOf<String?>(null) }
    val pendingFirstConnect = remember { mutableStateOf<(() -> Unit)?>(null) }
    val tvLink = remember { mutableStateOf<String?>(null) }
    val updateRelease = remember { mutableStateOf<AppRelease?>(null) }
    val exhaustedDuringSession = remember { mutableStateOf(false) }
    val serverPings = remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    val snackbar = remember { SnackbarHostState() }
    // Outlives a panel, so a payment started from one is not cancelled when it closes.
    val paymentScope = rememberCoroutineScope()
    // Per account: whether the first metered session has been explained.
    val sessionIntro: SharedPreferences = remember(context) { context.getSharedPreferences("session_intro", Context.MODE_PRIVATE) }
    val appState = state.value
    // The user id keys the local usage history; read off the main thread whenever the account changes.
    val historyAccount = produceState<Long?>(null, appState.loggedIn, appState.user) {
        value = withContext(Dispatchers.IO) { model.repo.historyAccountId() }
    }.value
    val isTv = isTelevision()
    val light = when (appState.theme) {
        "light" -> true
        "auto" -> !isSystemInDarkTheme()
        else -> false
    }
    val motion = appState.personal.optString("animations", "full")
    val serverProfiles = remember(appState.meteredAccess, appState.meteredServers, appState.imported) {
        if (appState.meteredAccess) appState.meteredServers else appState.imported?.profiles.orEmpty()
    }
    val live = tunnel.value
    // Running cost of the live metered session: whole seconds since connecting at the hourly rate.
    val liveCharge = produceState(0L, live.status, live.connectedAt, live.billingSessionId, appState.meteredRate) {
        value = 0L
        if (live.status != TunnelStatus.CONNECTED || live.billingSessionId == null || live.connectedAt <= 0) return@produceState
        while (true) {
            value = (SystemClock.elapsedRealtime() - live.connectedAt).coerceAtLeast(0) / 1_000 * appState.meteredRate / 3_600
            delay(1_000)
        }
    }

    ServerPingLoop(model, serverProfiles) { serverPings.value = it }
    NewsRefreshLoop(model)
    ResumeRefreshLoop(model)
    if (appState.meteredAccess) HourlyServerRefreshLoop(model)
    MeteredHourlyRefreshEffect(model, tab.intValue, state)
    LaunchedEffect(Unit) { pollSession(model, context.applicationContext) }
    LaunchedEffect(Unit) { watchUpdates(context.applicationContext, updateRelease) }
    val release = updateRelease.value
    // A new release opens the update prompt once; later checks only keep it for the About panel.
    LaunchedEffect(release) {
        if (release != null && withContext(Dispatchers.IO) { firstPrompt(context, release) }) panel.value = "updates"
    }
    // A connection started outside the app (tile, widget, shortcut) becomes the app's selection.
    LaunchedEffect(live.profileId) { if (live.profileId.isNotBlank()) syncTunnelProfile(model, tunnel) }
    val ended = completed.value
    LaunchedEffect(ended) { if (ended?.openDetails == true) panel.value = "session-completed" }
    // A metered session that ended with no paid time left explains why, once per session.
    LaunchedEffect(live.status, ended, appState.meteredBudgetSeconds) {
        if (live.status == TunnelStatus.CONNECTED) exhaustedDuringSession.value = false
        else if (ended?.tunnel?.billingSessionId != null && appState.meteredBudgetSeconds == 0L && !exhaustedDuringSession.value) {
            exhaustedDuringSession.value = true
            panel.value = "empty-balance"
        }
    }

    MaterialTheme(colorScheme = melromexColors(light, appState.personal.optString("accent")), shapes = MelromexShapes, typography = MelromexTypography) {
        CompositionLocalProvider(LocalMotion provides motion, LocalAuthenticate provides authenticate) {
            MelromexAppContent(
                context, state, model, tunnel, tab, panel, pendingFirstConnect, sessionIntro, historyAccount, isTv,
                openUrl, connect, light, snackbar, updateRelease, motion, tvLink, disconnect, exhaustedDuringSession,
                paymentScope, context, serverProfiles, liveCharge, serverPings, completed,
            )()
        }
    }
}

/**
 * The palette of Design.kt as a colour scheme. The accent setting picks the primary colour; the
 * light theme keeps dark text on light surfaces.
 */
private fun melromexColors(light: Boolean, accent: String): ColorScheme = if (light) lightColorScheme(
    primary = when (accent) { "arctic" -> Color(0xFF35658F); "aurora" -> Color(0xFF2E7A5A); else -> MintTint },
    onPrimary = Color.White,
    secondary = Color(0xFF223D5A),
    background = Color(0xFFF2F5F9),
    surface = Color.White,
    surfaceVariant = Color(0xFFE2E9F1),
    onSurfaceVariant = Color(0xFF4A5C70),
    outline = Color(0xFF9AADC2),
    outlineVariant = Color(0xFFC8D4E1),
    secondaryContainer = Color(0xFFE2E9F1),
) else darkColorScheme(
    primary = when (accent) { "arctic" -> LavenderAccent; "aurora" -> Color(0xFF9BE7C4); else -> MintAccent },
    onPrimary = OrbitInk,
    secondary = LavenderAccent,
    background = GraphiteBase,
    onBackground = Color(0xFFF0F5FF),
    surface = GraphitePanel,
    onSurface = Color(0xFFF0F5FF),
    surfaceVariant = GraphiteRaised,
    onSurfaceVariant = Color(0xFFA9B9CC),
    outline = SurfaceStroke,
    outlineVariant = SurfaceStroke,
    secondaryContainer = GraphiteRaised,
    onSecondaryContainer = LavenderAccent,
)

/**
 * The tab pages under the bar. Support opens over whichever tab asked for it, so the page index
 * follows the "support" panel as well as the tab.
 */
@Composable
internal fun mainPanelsBox(
    padding: PaddingValues,
    tab: MutableIntState,
    state: State<AppState>,
    model: AppViewModel,
    panel: MutableState<String?>,
    updateRelease: MutableState<AppRelease?>,
    motion: String,
    isTv: Boolean,
    openUrl: (String) -> Unit,
    tvLink: MutableState<String?>,
    tunnel: State<TunnelState>,
    disconnect: () -> Unit,
    exhaustedDuringSession: MutableState<Boolean>,
    historyAccount: Long?,
    sessionIntro: SharedPreferences,
    paymentScope: CoroutineScope,
    entryContext: Context,
    pendingFirstConnect: MutableState<(() -> Unit)?>,
    connect: () -> Unit,
    serverProfiles: List<Profile>,
    liveCharge: State<Long>,
    serverPings: MutableState<Map<String, Long?>>,
) {
    val pages = MelromexAppAnimatedContent(
        tunnel, disconnect, state, model, exhaustedDuringSession, tab, panel, historyAccount, sessionIntro, paymentScope,
        entryContext, pendingFirstConnect, connect, serverProfiles, isTv, openUrl, liveCharge, serverPings, tvLink,
    )
    val page = if (panel.value == "support") 3 else tab.intValue
    Box(Modifier.fillMaxSize().padding(padding)) {
        // Home draws its own village; the other pages sit on a dimmed copy of it.
        if (page != 0) IslandPageBackdrop(Modifier.fillMaxSize(), dim = true)
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                when (motion) {
                    "off" -> EnterTransition.None togetherWith ExitTransition.None
                    "reduced" -> fadeIn(tween(120)) togetherWith fadeOut(tween(120))
                    else -> (fadeIn(tween(260)) + slideInHorizontally(tween(260)) { if (targetState > initialState) it / 8 else -it / 8 }) togetherWith fadeOut(tween(160))
                }
            },
            label = "Вкладка",
        ) { index -> pages(this, index) }
        if (state.value.loggedIn) Row(Modifier.align(Alignment.TopEnd).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A found update stays offered here after its prompt was dismissed.
            if (updateRelease.value != null) MelromexTextButton({ panel.value = "updates" }) { Text("Обновление") }
            NewsBell(state.value) { panel.value = "news" }
        }
    }
}
