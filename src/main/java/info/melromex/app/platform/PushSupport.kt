/*
 * Registers this device for push messages when the user has a session. schedule enqueues a
 * one-time background job that runs sync once the network is connected. sync fetches the server's
 * push configuration, sets up the default Firebase app from it once, gets the messaging token and
 * hands it to register. register posts the token with the user's enabled notification categories
 * and then stores it in the vault. unregister reads that stored token, tells the server, and
 * clears it whatever the outcome.
 */
package info.melromex.app.platform

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import info.melromex.app.data.Repository
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

object PushSupport {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun sync(context: Context) {
        val repo = Repository(context)
        if (!repo.hasSession()) return
        val config = JSONObject(repo.api("/native/push-config", null, false))
        // Returning quietly when push is not configured or Play services are unavailable lets the
        // worker report success rather than retrying forever.
        if (!config.optBoolean("configured")) return
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
            != ConnectionResult.SUCCESS) return
        // Locking on the object makes the check and the initialization one step, so two concurrent
        // syncs cannot both create the default app; a missing config key throws from getString.
        synchronized(this) {
            if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
                FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                    .setApplicationId(config.getString("application_id"))
                    .setApiKey(config.getString("api_key"))
                    .setProjectId(config.getString("project_id"))
                    .setGcmSenderId(config.getString("sender_id"))
                    .build())
            }
        }
        // isActive guards stop a late task result from resuming a coroutine that is already
        // cancelled, and a cancelled task cancels the caller.
        val token = suspendCancellableCoroutine<String> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
                .addOnCanceledListener { cont.cancel() }
        }
        register(context, token)
    }

    suspend fun register(context: Context, token: String) {
        val repo = Repository(context)
        if (!repo.hasSession()) return
        val prefs = repo.vault.get("preferences")?.let { JSONObject(it) } ?: JSONObject()
        // Each category is on unless its preference is explicitly false, and "wifi" is always left
        // out; with prefs {"notify_x": false}, x is dropped.
        val categories = UserNotifications.titles.keys.filter { it != "wifi" && prefs.optBoolean("notify_$it", true) }
        val body = JSONObject()
            .put("token", token)
            .put("categories", JSONArray(categories))
            .put("version_code", 49)
        repo.api("/native/push/register", body)
        // The token is stored only after the register call returns without throwing.
        repo.vault.put("fcm.token", token)
    }

    fun schedule(context: Context) {
        // KEEP leaves a pending or running sync in place and drops the new request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "melromex_push_sync",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(PushSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    suspend fun unregister(context: Context) {
        val repo = Repository(context)
        val token = repo.vault.get("fcm.token") ?: return
        try {
            // A call slower than four seconds is abandoned, and withTimeoutOrNull returns null
            // rather than throwing.
            withTimeoutOrNull(4_000) {
                repo.api("/native/push/unregister", JSONObject().put("token", token))
            }
        } catch (error: CancellationException) {
            // Cancellation still propagates to the caller, and finally still clears the stored
            // token.
            throw error
        } catch (_: Exception) {
            // Failures are ignored; the stored token is cleared regardless.
        } finally { repo.vault.put("fcm.token", null) }
    }
}
