/*
 * Receives Firebase push tokens and data messages. A new token is stored in the repository vault
 * under "fcm.token", and then PushSupport.schedule runs. An incoming message that passes the
 * checks below is turned into one JSON string and handed to PushMessageWorker, which runs once a
 * network connection is available.
 */
package info.melromex.app.platform

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import info.melromex.app.data.Repository

class MelromexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Repository(this).vault.put("fcm.token", token)
        PushSupport.schedule(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val category = message.data["category"]
        // A null or unknown category is not a key of UserNotifications.titles, so the message is
        // dropped without any further work.
        if (category !in UserNotifications.titles) return
        // All five fields must be present and non-blank, or nothing is queued.
        if (listOf("id", "category", "text", "panel", "user_id").any { message.data[it].isNullOrBlank() }) return
        val payload = org.json.JSONObject(message.data).toString()
        // Payloads longer than 4,096 characters are dropped rather than trimmed, which keeps the
        // worker's input data small.
        if (payload.length > 4_096) return
        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequestBuilder<PushMessageWorker>()
                .setInputData(workDataOf("message" to payload))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }
}
