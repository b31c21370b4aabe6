/*
 * Renders ServerPicker for the given profiles, feeding it the current AppState, the latest ping
 * map, the connected profile id and two remembered function objects. One is a before-connect hook
 * wrapping beforeConnect; the other finishes a selection through finishServerSelection. Both
 * capture the same tab, panel and view model the caller passes in, so changes they make to
 * navigation land in shared state. The tunnel and ping states are read during composition, so
 * updates to either recompose the picker.
 */
package info.melromex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.Profile
import info.melromex.app.vpn.TunnelState
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class ServerPickerContent(
    private val model: AppViewModel,
    private val serverProfiles: List<Profile>,
    private val state: State<AppState>,
    private val exhaustedDuringSession: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val historyAccount: Long?,
    private val sessionIntro: SharedPreferences,
    private val paymentScope: CoroutineScope,
    private val entryContext: Context,
    private val pendingFirstConnect: MutableState<(() -> Unit)?>,
    private val connect: () -> Unit,
    private val serverPings: MutableState<Map<String, Long?>>,
    private val tunnel: State<TunnelState>
) {
    @Composable
    operator fun invoke() {
        val appState by state
        // Only a connected tunnel marks its profile as the active server
        val connectedId = if (tunnel.value.status == TunnelStatus.CONNECTED) tunnel.value.profileId else null
        // The keys list every constructor argument, so a change to any input yields a new hook
        // instead of one holding stale references.
        val beforeConnect = remember(
            historyAccount, sessionIntro, paymentScope, state, exhaustedDuringSession,
            tab, panel, model, entryContext, pendingFirstConnect
        ) {
            BeforeConnectFromServerPicker(
                historyAccount,
                sessionIntro,
                paymentScope,
                state,
                exhaustedDuringSession,
                tab,
                panel,
                model,
                entryContext,
                pendingFirstConnect
            )
        }
        // Remembered on its four inputs, so the same instance is kept across recompositions while
        // they are unchanged.
        val finishServerSelection = remember(tab, panel, model, connect) {
            ServerPickerFinishSelection(model, connect, tab, panel)
        }
        // serverPings.value is read here rather than passed as State, so a new ping map recomposes
        // this call.
        ServerPicker(
            appState,
            model,
            serverProfiles,
            serverPings.value,
            connectedId,
            beforeConnect,
            true,
            finishServerSelection
        )
    }
}
