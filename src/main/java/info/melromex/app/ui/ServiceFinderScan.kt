/*
 * Checks the imported profiles one by one against the selected target and publishes progress
 * through the given Compose states. The busy flag, the name being checked and the result list
 * change as the loop runs, so a screen reading them updates after each profile. The caller's
 * coroutine scope lets the loop stop between profiles.
 */
package info.melromex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.NetworkTools
import info.melromex.app.data.Profile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun scanServices(
    scope: CoroutineScope,
    state: AppState,
    context: Context,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    results: MutableState<List<Pair<Profile, Long?>>>,
    current: MutableState<String>,
    selected: MutableState<String>
) {
    busy.value = true
    results.value = emptyList()
    try {
        // At most the first eight imported profiles are checked; no import means an empty loop.
        for (profile in (state.imported?.profiles ?: emptyList()).take(8)) {
            scope.ensureActive()
            current.value = profile.name
            // The second activity check keeps a result that arrives after cancellation from being
            // appended.
            val delay = NetworkTools.service(context, profile, selected.value); scope.ensureActive()
            // A new list is assigned each time so the state change is seen, adding one result per
            // profile in scan order.
            results.value = results.value + (profile to delay)
        }
    } catch (e: CancellationException) {
        // Cancellation is passed on rather than reported as a failed check.
        throw e
    } catch (e: Exception) {
        // Any other error stops the remaining profiles, while results gathered so far stay in
        // place.
        model.inform("Не удалось запустить проверку сервиса")
    } finally {
        // Runs on success, error and cancellation alike, so the busy flag is always cleared.
        busy.value = false; current.value = ""
    }
}
