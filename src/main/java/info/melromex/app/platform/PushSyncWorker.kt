/*
 * Runs PushSupport.sync as a WorkManager job. Any failure other than cancellation asks WorkManager
 * to retry later, and cancellation is rethrown so stopped work is not reported as a result.
 */
package info.melromex.app.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class PushSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork() = try {
        PushSupport.sync(applicationContext)
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Result.retry()
    }
}
