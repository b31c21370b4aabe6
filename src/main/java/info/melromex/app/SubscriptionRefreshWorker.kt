/*
 * Refreshes the stored subscription in the background through a new Repository. WorkManager's
 * runAttemptCount starts at 0, so runs 0 to 2 retry and the fourth run fails; cancellation is
 * rethrown.
 */
package info.melromex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import info.melromex.app.data.Repository
import java.util.concurrent.CancellationException

class SubscriptionRefreshWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        Repository(applicationContext).refreshSubscription()
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
