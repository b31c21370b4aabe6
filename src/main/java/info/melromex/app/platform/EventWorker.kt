package info.melromex.app.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** The periodic job that fetches the account's events and shows the new ones as notifications. */
class EventWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        UserNotifications.poll(applicationContext)
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A network or server failure is tried again with WorkManager's backoff.
        Result.retry()
    }
}
