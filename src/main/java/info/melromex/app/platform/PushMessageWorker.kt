package info.melromex.app.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import info.melromex.app.data.Repository
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Shows one push message, handed over by MelromexMessagingService as the JSON of its data, the
 * same way as a polled event: deduplicated per user and only for the session that is signed in.
 */
class PushMessageWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val item = JSONObject(inputData.getString("message").orEmpty())
        val marker = Repository(applicationContext).sessionMarker()
        if (marker != null) UserNotifications.event(applicationContext, item.getString("user_id").toInt(), item, marker)
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // The payload was checked before it was queued, so a failure here will not pass on a retry.
        Result.failure()
    }
}
