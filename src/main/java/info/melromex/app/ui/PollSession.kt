/*
 * Refreshes the remote session, traffic, support data and background sync once at the start, then
 * every 15 seconds until the calling coroutine is cancelled. The steps run in order, and an
 * exception skips the rest of that round.
 */
package info.melromex.app.ui

import android.content.Context
import info.melromex.app.AppViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun pollSession(model: AppViewModel, context: Context) {
    try {
        model.checkRemoteSession()
        model.refreshTraffic()
        model.refreshSupport()
        withContext(Dispatchers.IO) { backgroundSync(context) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Failures are ignored; the next poll tries again.
    }
    while (true) {
        delay(15000L)
        try {
            model.checkRemoteSession()
            model.refreshTraffic()
            model.refreshSupport()
            withContext(Dispatchers.IO) { backgroundSync(context) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures are ignored; the next poll tries again.
        }
    }
}
