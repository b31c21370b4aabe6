/*
 * Bundles the ten values beforeConnect needs into a function object used by ServerPickerContent,
 * so the picker supplies only the proceed callback. The session flags, tab, panel and
 * pending-first-connect state are the caller's own references.
 */
package info.melromex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class BeforeConnectFromServerPicker(
    private val historyAccount: Long?,
    private val sessionIntro: SharedPreferences,
    private val paymentScope: CoroutineScope,
    private val state: State<AppState>,
    private val exhaustedDuringSession: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val panel: MutableState<String?>,
    private val model: AppViewModel,
    private val entryContext: Context,
    private val pendingFirstConnect: MutableState<(() -> Unit)?>
) : (() -> Unit) -> Unit {
    /**
     * Forwarding is identical to BeforeConnectFromAccount: proceed is never run here, only passed
     * to beforeConnect as its final argument.
     */
    override operator fun invoke(proceed: () -> Unit) {
        beforeConnect(
            historyAccount,
            sessionIntro,
            paymentScope,
            state,
            exhaustedDuringSession,
            tab,
            panel,
            model,
            entryContext,
            pendingFirstConnect,
            proceed
        )
    }
}
