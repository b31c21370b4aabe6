/*
 * Builds the app's root Compose screen and the overlay panels drawn after it, all driven by state
 * passed in from the caller. On each composition it reapplies the system bar appearance and runs
 * keyed effects: they show model messages and tunnel errors as snackbars, record the profile in
 * use once the tunnel connects, and move off tab 5 when metered access is missing. A Scaffold
 * holds the tab bar and main panels. After it, the string in `panel` selects at most one overlay,
 * and each overlay's close callback writes `panel` back, usually to null. When biometrics are on
 * and the account is locked, panels that hold account data show an unlock card that runs the
 * system prompt.
 */
package info.melromex.app.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.R
import info.melromex.app.data.AppRelease
import info.melromex.app.data.Profile
import info.melromex.app.vpn.CompletedVpnSession
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Does nothing unless the context is an Activity. When `light` is true the status and navigation
 * bars are set to the light appearance, which draws their icons dark.
 */
private fun setStatusBarsLight(context: Context, light: Boolean) {
    val activity = context as? Activity ?: return
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    controller.isAppearanceLightStatusBars = light
    controller.isAppearanceLightNavigationBars = light
}

/**
 * Holds every state holder and callback the screen needs. `invoke` reads them during composition
 * and writes the mutable ones (`tab`, `panel`, `pendingFirstConnect`, `tvLink`) from effects and
 * close callbacks.
 */
internal class MelromexAppContent internal constructor(
    private val context: Context,
    private val state: State<AppState>,
    private val model: AppViewModel,
    private val tunnel: State<TunnelState>,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val pendingFirstConnect: MutableState<(() -> Unit)?>,
    private val sessionIntro: SharedPreferences,
    private val historyAccount: Long?,
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val connect: () -> Unit,
    private val light: Boolean,
    private val snackbar: SnackbarHostState,
    private val updateRelease: MutableState<AppRelease?>,
    private val motion: String,
    private val tvLink: MutableState<String?>,
    private val disconnect: () -> Unit,
    private val exhaustedDuringSession: MutableState<Boolean>,
    private val paymentScope: CoroutineScope,
    private val entryContext: Context,
    private val serverProfiles: List<Profile>,
    private val liveCharge: State<Long>,
    private val serverPings: MutableState<Map<String, Long?>>,
    private val completedConnection: State<CompletedVpnSession?>,
) {
    // On TV the link is shown on screen instead of being opened.
    private fun launchLink(url: String) {
        if (isTv) tvLink.value = url else openUrl(url)
    }

    /**
     * Declared as an operator so a holder can render the screen by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        // The lambda is remembered per context and theme, and SideEffect runs it after every successful
        // composition. The bar appearance is therefore reapplied on each recomposition.
        val setStatus = remember(context, light) { { setStatusBarsLight(context, light) } }
        SideEffect { setStatus() }
        // The gates below open the account only after the system PIN or biometric prompt succeeds.
        val authenticate = LocalAuthenticate.current
        // The prompt reports its result as a Boolean. Only `true` unlocks the account; a cancelled
        // or failed prompt leaves it locked.
        val unlock = { authenticate { if (it) model.unlockAccount() } }
        val message = state.value.message
        // `showSnackbar` suspends until the snackbar is dismissed, so the message is consumed only
        // after it has been shown. A new message before that restarts the effect and drops the old
        // one.
        LaunchedEffect(message) {
            message?.let {
                snackbar.showSnackbar(it)
                model.consumeMessage()
            }
        }
        val tunnelProfile = tunnel.value.profileId
        val tunnelStatus = tunnel.value.status
        // Keyed on both profile and status, so the profile is stamped once each time the tunnel
        // reaches CONNECTED or switches profile while connected, not on every recomposition.
        LaunchedEffect(tunnelProfile, tunnelStatus) {
            if (tunnelStatus == TunnelStatus.CONNECTED) {
                tunnelProfile?.let { model.markProfileUsed(it, System.currentTimeMillis()) }
            }
        }
        val tunnelError = tunnel.value.error
        // Clears the error in `TunnelRuntime` only after the snackbar is dismissed; otherwise the
        // same error would reappear as the key.
        LaunchedEffect(tunnelError) {
            tunnelError?.let {
                snackbar.showSnackbar(it)
                TunnelRuntime.clearError()
            }
        }

        // The content padding from the Scaffold goes to `mainPanelsBox` so that panel content
        // stays clear of the bottom tab bar.
        Scaffold(
            containerColor = colors.background,
            bottomBar = { mainTabBar(tab = tab, panel = panel, state = state) },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            mainPanelsBox(
                padding = padding,
                tab = tab,
                state = state,
                model = model,
                panel = panel,
                updateRelease = updateRelease,
                motion = motion,
                isTv = isTv,
                openUrl = openUrl,
                tvLink = tvLink,
                tunnel = tunnel,
                disconnect = disconnect,
                exhaustedDuringSession = exhaustedDuringSession,
                historyAccount = historyAccount,
                sessionIntro = sessionIntro,
                paymentScope = paymentScope,
                entryContext = entryContext,
                pendingFirstConnect = pendingFirstConnect,
                connect = connect,
                serverProfiles = serverProfiles,
                liveCharge = liveCharge,
                serverPings = serverPings,
            )
        }

        // Copies the model's requested feature panel into the local `panel`, then clears it in the
        // model so the request is applied once. "home", "account" and "support" pick a tab instead.
        FeaturePanelEffect(state, model, { tab.intValue = it }, { panel.value = it })
        val selectedTab = tab.intValue
        val meteredAccess = state.value.meteredAccess
        // Inside the effect the values are read again from state instead of the captured keys, so
        // the check uses the latest values. Tab 5 is only valid with metered access, and without
        // it the tab falls back to 0.
        LaunchedEffect(selectedTab, meteredAccess) {
            if (tab.intValue == 5 && !state.value.meteredAccess) {
                tab.intValue = 0
            }
        }

        // Device panels use a composite key, for example "device-list:42". The text after the
        // first colon is parsed as an Int, and the panel opens only if a subscription has
        // `optInt("id")` equal to 42. "device-list:abc" or an unknown id renders nothing, and
        // `panel` keeps its value.
        val key = panel.value
        if (key?.startsWith("device-list:") == true) {
            if (state.value.biometric && !state.value.accountUnlocked) {
                Panel("Разблокировать аккаунт", { panel.value = null }) {
                    OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                }
            } else {
                val deviceId = key.substringAfter(':').toIntOrNull()
                    ?.takeIf { id -> state.value.subscriptions.any { it.optInt("id") == id } }
                if (deviceId != null) DevicesPanel(deviceId, state.value, model) { panel.value = null }
            }
        }
        // Composite "device-list:" keys and unknown keys fall into `else` here. Most branches
        // close by setting `panel` to null; some close by switching to another key instead.
        when (panel.value) {
            "account" -> LaunchedEffect(Unit) { MelromexAppTabReset(tab, panel).reset() }
            "timeline" -> TimelinePanel(model) { panel.value = null }
            "tariffs" -> TariffPanel(state.value, model, ::launchLink) { panel.value = null }
            "news" -> NewsPanel(state.value, model) { panel.value = null }
            "session-completed" -> ConnectionSheet(
                tunnel.value, completedConnection.value,
                model::connectSession, true,
            ) { panel.value = null }
            "connection" -> ConnectionSheet(
                tunnel.value, completedConnection.value,
                model::connectSession,
            ) { panel.value = null }
            "connection-auto-close" -> ConnectionSheet(
                tunnel.value, completedConnection.value,
                model::connectSession, true, true,
            ) { panel.value = null }
            "first-session" -> {
                val action = pendingFirstConnect.value
                // The page only makes sense with a pending connect action and a signed-in user. If
                // either is missing, the effect clears `panel` so a stale key is not left behind.
                if (action != null && state.value.loggedIn) {
                    FirstSessionPage(
                        state.value.meteredRate,
                        {
                            // Dismissing drops the pending action without running it.
                            pendingFirstConnect.value = null
                            panel.value = null
                        },
                    ) {
                        // Marks the intro as seen under `historyAccount.toString()`, which is
                        // "null" when there is no account. Both states are cleared before
                        // `action()` runs, so any panel the action opens is not overwritten
                        // afterwards.
                        sessionIntro.edit().putBoolean(historyAccount.toString(), true).apply()
                        pendingFirstConnect.value = null
                        panel.value = null
                        action()
                    }
                } else LaunchedEffect(Unit) { panel.value = null }
            }
            "split" -> SplitAppsPanel(state.value, model, connect) { panel.value = null }
            "promo" -> if (state.value.biometric && !state.value.accountUnlocked) {
                // Same gate as the device list: the promo panel opens only when biometrics are off
                // or the account is unlocked.
                Panel("Разблокировать аккаунт", { panel.value = null }) {
                    OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                }
            } else PromoPanel(state.value, model) { panel.value = null }
            "modes" -> NeonModes(state.value, model, {
                panel.value = null
                // Reads the global `TunnelRuntime` state at click time, not the composed `tunnel`
                // snapshot. Mode changes are re-applied through `prepareConnect` only while
                // connected, and its callback then selects tab 5.
                if (TunnelRuntime.state.value.status == TunnelStatus.CONNECTED) model.prepareConnect(connect) { tab.intValue = 5 }
            }) { panel.value = null }
            "about" -> AboutPanel(::launchLink, { panel.value = "updates" }) { panel.value = null }
            "updates" -> UpdatePrompt(updateRelease.value) { panel.value = null }
            "register" -> LaunchedEffect(Unit) { model.openAuthPanel("register"); panel.value = null }
            "check-updates" -> UpdatePrompt(null) { panel.value = null }
            "empty-balance" -> if (state.value.loggedIn) EmptyBalancePage(
                state.value.busy, exhaustedDuringSession.value,
                {
                    // `quickTopup` gets two callbacks. One takes a payment link, closes the panel
                    // and opens the link; the other switches to "fixed-topup", whose back action
                    // returns here rather than closing.
                    model.quickTopup(
                        { link -> panel.value = null; launchLink(link) },
                        { panel.value = "fixed-topup" },
                    )
                },
            ) { panel.value = null }
            "fixed-topup" -> if (state.value.loggedIn) TopupPanel(
                state.value, model,
                ::launchLink,
                fixedAmount = true,
            ) { panel.value = "empty-balance" }
            "security" -> SecuritySettings(state.value, model, { panel.value = it }, { connect() }) { panel.value = null }
            "votes" -> VotesPanel(model) { panel.value = null }
            "protection" -> ProtectionPanel { panel.value = null }
            "lockdown" -> LockdownPanel { panel.value = null }
            "tv-connect" -> if (state.value.biometric && !state.value.accountUnlocked) {
                // The code-based TV connection is hidden behind the same unlock card while the
                // account is locked.
                OrbitPage("Подключение по коду", { panel.value = null }) {
                    SoftGlassCard(Modifier.fillMaxWidth().padding(maxContentGutter())) {
                        AuthMark(36.dp)
                        Spacer(Modifier.height(18.dp)); Text(stringResource(R.string.auth_unlock_account), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = colors.text)
                        Spacer(Modifier.height(18.dp)); OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                    }
                }
            } else TvConnectPanel(state.value, model) { panel.value = null }
            "appearance" -> AppearancePanel(state.value, model) { panel.value = null }
            "notifications" -> NotificationPanel(state.value, model) { panel.value = null }
            "session-history" -> if (state.value.loggedIn) {
                // Used both as the back action of the locked page and as the close of the history
                // panel, so leaving session history always locks the account again.
                val lockHistory = { panel.value = null; model.lockAccount() }
                if (state.value.biometric && !state.value.accountUnlocked) OrbitPage("История сессий", lockHistory) {
                    SoftGlassCard(Modifier.fillMaxWidth().padding(maxContentGutter())) {
                        AuthMark(34.dp)
                        Spacer(Modifier.height(16.dp)); Text(stringResource(R.string.auth_unlock_history), color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp)); Text(stringResource(R.string.auth_unlock_history_hint), color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp)
                        Spacer(Modifier.height(18.dp)); OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                    }
                } else key(historyAccount) {
                    // Wrapped in `key(historyAccount)`, so switching account throws away this
                    // panel's remembered state instead of reusing it for the new account.
                    SessionHistoryPanel(
                        historyAccount,
                        model,
                        lockHistory,
                    )
                }
            }
            "devices" -> if (state.value.biometric && !state.value.accountUnlocked) OrbitPage("Устройства", { panel.value = null }) {
                // The device list stays behind the unlock card while biometrics are on and the
                // account is locked.
                SoftGlassCard(Modifier.fillMaxWidth().padding(maxContentGutter())) {
                    AuthMark(34.dp)
                    Spacer(Modifier.height(16.dp)); Text(stringResource(R.string.devices_unlock), color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp)); Text(stringResource(R.string.devices_unlock_hint), color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(18.dp)); OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                }
            } else AccountDevices(state.value, model) { panel.value = null }
            "device-limit" -> DeviceLimitPanel(state.value, model, { panel.value = it }) { panel.value = null }
            else -> Unit
        }
        // Pending sign-in and TV approval requests are held back behind this confirmation while a
        // signed-in biometric account is locked. Dismissing cancels both requests, whichever one
        // triggered the card.
        if (state.value.loggedIn && state.value.biometric && !state.value.accountUnlocked &&
            (state.value.authPanel != null || state.value.tvApproval != null)
        ) {
            Panel("Подтвердите доступ", {
                model.closeAuthPanel()
                model.dismissTvApproval()
            }) {
                SoftGlassCard(Modifier.padding(end = 18.dp)) {
                    AuthMark()
                    Spacer(Modifier.height(18.dp)); Text(stringResource(R.string.auth_confirm_title), color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp)); Text(stringResource(R.string.auth_confirm_hint), color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(22.dp)); OrbitPrimaryButton(stringResource(R.string.auth_unlock), unlock, Modifier.fillMaxWidth())
                }
            }
        }
        // This condition is the exact negation of the gate above for the auth panel, so the native
        // panel and the confirmation card never show together.
        if (state.value.authPanel != null && (!state.value.loggedIn || !state.value.biometric || state.value.accountUnlocked)) {
            NativeAuthPanel(state.value, model, ::launchLink)
        }
        // TV flows use the same unlock condition, so a locked biometric account cannot act on them
        // until it is unlocked.
        if (!state.value.biometric || state.value.accountUnlocked || !state.value.loggedIn) TvFlows(state.value, model)
        // The trial consent overlay appears only while the device stage is "consent".
        if (state.value.deviceStage == "consent") TrialConsent(state.value, model, ::launchLink)
        val telegram = tvLink.value
        // Shows the link that `launchLink` stored on TV. Closing clears `tvLink` and tells the
        // model to cancel the pending Telegram step.
        if (telegram != null) TelevisionLink(telegram) { tvLink.value = null; model.cancelTelegram() }
    }
}
