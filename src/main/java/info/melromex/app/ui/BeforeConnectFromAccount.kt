/*
 * Bundles the ten values beforeConnect needs into a function object that takes only the proceed
 * callback. This lets the account screen pass a single-argument hook. The session flags, tab,
 * panel and pending-first-connect state it holds are shared with the caller.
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

/**
 * Implementing (() -> Unit) -> Unit lets an instance stand anywhere a before-connect hook of that
 * shape is expected.
 */
@Suppress("FunctionName")
internal class BeforeConnectFromAccount(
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
     * This class never calls proceed itself; it hands it to beforeConnect last, after the captured
     * values.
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
