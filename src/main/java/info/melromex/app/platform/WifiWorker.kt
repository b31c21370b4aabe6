/*
 * Runs the periodic Wi-Fi check that WifiProtection.schedule enqueues, on the IO dispatcher, and
 * always reports success because evaluate catches its own exceptions.
 */
package info.melromex.app.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WifiWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        WifiProtection.evaluate(applicationContext)
        Result.success()
    }
}
