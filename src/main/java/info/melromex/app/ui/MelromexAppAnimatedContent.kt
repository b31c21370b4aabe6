/*
 * Renders the body of one tab in the app's animated tab container, choosing a screen by the
 * integer tab index and wiring that screen's callbacks to shared state. All state arrives through
 * the constructor as Compose State holders. The screens and the remembered lambdas therefore read
 * the current tunnel, app state, tab and panel values when they run, not copies captured earlier.
 * Navigation is done by writing tab.intValue or panel.value, holders the caller owns. The
 * account-related screens sit behind the same biometric check, which shows AccountGate until the
 * account is unlocked.
 */
package info.melromex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.Profile
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope

/* MelromexAppAnimatedContent — the per-tab body inside `AnimatedContent(tab) {
 * tab ->` of MelromexApp, with event lambdas hoisted into `remember`. */
class MelromexAppAnimatedContent(
    private val tunnel: State<TunnelState>,
    private val disconnect: () -> Unit,
    private val appState: State<AppState>,
    private val model: AppViewModel,
    private val exhaustedDuringSession: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val historyAccount: Long?,
    private val sessionIntro: SharedPreferences,
    private val paymentScope: CoroutineScope,
    private val entryContext: Context,
    private val pendingFirstConnect: MutableState<(() -> Unit)?>,
    private val connect: () -> Unit,
    private val serverProfiles: List<Profile>,
    private val isTv: Boolean,
    private val openUrl: (String) -> Unit,
    private val liveCharge: State<Long?>,
    private val serverPings: MutableState<Map<String, Long?>>,
    private val tvLink: MutableState<String?>,
) {
    /**
     * Receives the index from the animated container, and that index, not tab.intValue, picks the
     * screen, so each animated copy draws the content for its own index.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        tabIndex: Int,
    ) {
        // Indices 0, 1, 2, 4 and 5 map to fixed screens. Any other index falls to the else branch,
        // where the panel value chooses between support chat and the settings menu.
        when (tabIndex) {
            0 -> {
                // The connect handler is remembered with the holders and callbacks as keys, not
                // their values. Because it reads tunnel.value and appState.value inside, it sees
                // the latest status without being rebuilt.
                HomeDashboard(
                    state = appState.value,
                    tunnel = tunnel.value,
                    liveCharge = liveCharge.value,
                    onConnect = remember(disconnect, model, tunnel, appState, connect, tab, panel, historyAccount, sessionIntro, paymentScope, exhaustedDuringSession, entryContext, pendingFirstConnect) {
                        {
                            // There are three outcomes. A tunnel that is CONNECTED or still
                            // STARTING is stopped, so a second tap during startup disconnects it.
                            // A user who is not logged in and whose imported value is null gets
                            // model.automaticDevice(). Everyone else goes through beforeConnect.
                            if (listOf(
                                    TunnelStatus.CONNECTED,
                                    TunnelStatus.STARTING,
                                ).contains(tunnel.value.status)) {
                                disconnect()
                            } else if (!appState.value.loggedIn && appState.value.imported == null) {
                                model.automaticDevice()
                            } else {
                                // beforeConnect receives the shared tab, panel and pending-connect
                                // holders, and the real connect step is handed to it as the
                                // trailing lambda.
                                beforeConnect(
                                    account = historyAccount,
                                    prefs = sessionIntro,
                                    scope = paymentScope,
                                    state = appState,
                                    session = exhaustedDuringSession,
                                    tab = tab,
                                    panel = panel,
                                    model = model,
                                    context = entryContext,
                                    deferred = pendingFirstConnect,
                                ) {
                                    // If prepareConnect calls onPurged, the user is sent to the
                                    // server picker (tab 5) and any open panel is closed, the same
                                    // navigation the onTab callback below performs.
                                    model.prepareConnect(
                                        connect = connect,
                                        onPurged = {
                                            tab.intValue = 5
                                            panel.value = null
                                        },
                                    )
                                }
                            }
                        }
                    },
                    onTab = remember(tab, panel) { { tab.intValue = 5; panel.value = null } },
                    onModes = remember(panel) { { panel.value = "modes" } },
                    content = {
                        HomeDashboardContent(
                            model = model,
                            serverProfiles = serverProfiles,
                            appState = appState,
                            exhaustedDuringSession = exhaustedDuringSession,
                            tab = tab,
                            panel = panel,
                            historyAccount = historyAccount,
                            sessionIntro = sessionIntro,
                            paymentScope = paymentScope,
                            entryContext = entryContext,
                            pendingFirstConnect = pendingFirstConnect,
                            connect = connect,
                            serverPings = serverPings,
                            tunnel = tunnel,
                        )
                    },
                )
            }
            5 -> {
                // connectedId is set only when the tunnel is fully CONNECTED. During STARTING it
                // is null, so no server is marked as connected.
                ServerPicker(
                    state = appState.value,
                    model = model,
                    profiles = serverProfiles,
                    pings = serverPings.value,
                    connectedId = if (tunnel.value.status == TunnelStatus.CONNECTED) tunnel.value.profileId else null,
                    beforeConnect = remember(appState, exhaustedDuringSession, tab, panel, historyAccount, sessionIntro, paymentScope, entryContext, model, pendingFirstConnect) {
                        // serverSelectAction runs once inside remember, and the lambda it returns
                        // is reused until one of the listed keys changes. It gets the same holders
                        // that beforeConnect uses on the home tab.
                        serverSelectAction(
                            historyAccount,
                            sessionIntro,
                            paymentScope,
                            appState,
                            exhaustedDuringSession,
                            tab,
                            panel,
                            model,
                            entryContext,
                            pendingFirstConnect,
                        )
                    },
                    connect = remember(tab, panel, model, connect) {
                        // This action is also built once per key set, from the tab and panel
                        // holders together with model and connect.
                        serverConnectAction(
                            tab,
                            panel,
                            model,
                            connect,
                        )
                    },
                )
            }
            4 -> {
                // When biometric is on and the account is still locked, AccountGate replaces the
                // traffic view. Tabs 1 and 2 and the support panel repeat this exact check, while
                // tabs 0 and 5 have no gate.
                if (appState.value.biometric && !appState.value.accountUnlocked) {
                    AccountGate(model)
                } else {
                    // Restart the dashboard whenever the account changes.
                    key(historyAccount) {
                        // A null historyAccount is passed through unchanged. The sessions callback
                        // only opens the "session-history" panel and leaves the tab as it is.
                        TrafficDashboard(
                            account = historyAccount,
                            onSessions = remember(panel) { { panel.value = "session-history" } },
                        )
                    }
                }
            }
            1 -> {
                if (appState.value.biometric && !appState.value.accountUnlocked) {
                    AccountGate(model)
                } else {
                    // enterCode opens the "promo" panel and leaves the tab unchanged.
                    BonusesScreen(
                        state = appState.value,
                        model = model,
                        open = remember(isTv, openUrl) {
                            // The keys are isTv and openUrl only. tvLink is a constructor property
                            // of this instance, so it is the same holder on every recomposition.
                            bonusesOpenUrlAction(
                                isTv,
                                openUrl,
                                tvLink,
                            )
                        },
                        enterCode = remember(panel) { { panel.value = "promo" } },
                    )
                }
            }
            2 -> {
                if (appState.value.biometric && !appState.value.accountUnlocked) {
                    AccountGate(model)
                } else {
                    // LocalInlinePanel is provided as true only for the settings subtree. The
                    // other tabs see whatever value the composition above them supplies.
                    CompositionLocalProvider(LocalInlinePanel provides true) {
                        // The account slot builds a new AccountPanelContent each time that slot
                        // composes and invokes it at once. onTab here returns to the home tab 0.
                        SettingsScreen(
                            state = appState.value,
                            model = model,
                            onTvConnect = remember(panel) { { panel.value = "tv-connect" } },
                            onSupport = remember(panel) { { panel.value = "support" } },
                            onAbout = remember(panel) { { panel.value = "about" } },
                            onTab = remember(tab) { { tab.intValue = 0 } },
                            account = { AccountPanelContent(model, isTv, openUrl, tab, panel, appState, tvLink)() },
                        )
                    }
                }
            }
            else -> {
                // An index outside 0, 1, 2, 4 and 5 shows support chat only when panel is
                // "support"; any other panel value shows NeonSettings.
                if (panel.value == "support") {
                    if (appState.value.biometric && !appState.value.accountUnlocked) {
                        AccountGate(model)
                    } else {
                        // onDone sets panel to null, so the next composition of this branch falls
                        // back to NeonSettings.
                        SupportChat(
                            model = model,
                            onOpenUrl = remember(isTv, openUrl) {
                                supportOpenUrlAction(
                                    isTv,
                                    openUrl,
                                    tvLink,
                                )
                            },
                            onDone = remember(panel) { { panel.value = null } },
                        )
                    }
                } else {
                    // Offers the same panel shortcuts and home-tab action as SettingsScreen, but
                    // without the account slot or the biometric check.
                    NeonSettings(
                        onTvConnect = remember(panel) { { panel.value = "tv-connect" } },
                        onSupport = remember(panel) { { panel.value = "support" } },
                        onAbout = remember(panel) { { panel.value = "about" } },
                        onTab = remember(tab) { { tab.intValue = 0 } },
                    )
                }
            }
        }
    }
}
