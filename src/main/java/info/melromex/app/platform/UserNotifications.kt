/*
 * Posts per-category notifications and syncs server events into them. show checks the category,
 * the user's preference and the notification permission, then posts to a channel named after the
 * category. poll fetches "/native/events", and on a user's first sync it silently marks existing
 * events as seen. It then passes the items to event, which skips IDs already stored in the vault
 * and calls show. eventMutex serializes every change to the seen list. A session marker check
 * stops results from being applied after the session changes.
 */
package info.melromex.app.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import info.melromex.app.MainActivity
import info.melromex.app.R
import info.melromex.app.data.Repository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.TimeUnit

object UserNotifications {
    /**
     * Keys are the accepted categories, used both here and by MelromexMessagingService; values
     * become the channel names.
     */
    val titles = linkedMapOf(
        "news" to "Новости",
        "maintenance" to "Технические работы",
        "payments" to "Платежи и продления",
        "updates" to "Обновления приложения",
        "expiry" to "Окончание подписки",
        "wifi" to "Защита Wi-Fi",
        "support" to "Ответы поддержки",
    )
    /**
     * This mutex stops two concurrent syncs from reading the same seen list, where one write would
     * lose the other's IDs.
     */
    private val eventMutex = Mutex()
    /**
     * This holds the elapsedRealtime of the last push reschedule in this process; 0 means the
     * reschedule has not run yet.
     */
    @Volatile
    private var lastPushSync = 0L

    fun show(
        context: Context,
        category: String,
        id: Int,
        title: String,
        text: String,
        panel: String,
    ): Boolean {
        if (category !in titles) return false
        val preferences = org.json.JSONObject(Repository(context).vault.get("preferences") ?: "{}")
        // A missing preference key defaults to true, so every category is on until the user turns
        // it off.
        if (!preferences.optBoolean("notify_$category", true)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every post; recreating an existing channel ID does not
        // duplicate it.
        nm.createNotificationChannel(
            NotificationChannel("melromex_$category", titles.getValue(category), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = Intent(context, MainActivity::class.java).putExtra("panel", panel)
        if (panel == "wifi_connect") {
            open.action = "info.melromex.app.CONNECT"
            QuickControls.authorize(context, open)
        }
        // Using id as the request code keeps each notification's PendingIntent, and its panel
        // extra, separate.
        val pending = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, "melromex_$category")
            .setSmallIcon(R.drawable.ic_melromex_status)
            .setContentTitle(title)
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
        // The expiry action reuses the same intent as tapping the notification.
        if (category == "expiry") notification.addAction(0, "Продлить", pending)
        nm.notify(id, notification.build())
        return true
    }

    suspend fun event(context: Context, user: Int, item: org.json.JSONObject, marker: String): Boolean = eventMutex.withLock {
        val repository = Repository(context)
        // Returning false leaves the seen list untouched when the session is gone or was replaced
        // during the fetch.
        if (!repository.hasSession() || repository.sessionMarker() != marker) return false
        val seenKey = "events.seen.$user"
        val array = org.json.JSONArray(repository.vault.get(seenKey) ?: "[]")
        val seen = (0 until array.length()).map { array.getString(it) }.toMutableSet()
        val id = item.getString("id")
        if (id in seen) return true
        val category = item.getString("category")
        // Updates are returned as handled but never recorded as seen, so every poll skips them
        // again.
        if (category == "updates") return true
        val panel = item.optString("panel").takeIf { it in setOf("news", "account", "updates", "support") } ?: "news"
        // A support reply is not posted while its own ticket is on screen. A missing ticket_id
        // becomes -1, which does not match that ticket. The event is still marked seen.
        if (category != "support" || !SupportVisibility.visible || SupportVisibility.ticketId != item.optInt("ticket_id", -1)) {
            // The same event ID always hashes to the same notification ID, so a repeat replaces
            // the earlier notification. The text is capped at 200 characters.
            show(context, category, id.hashCode(), "MELROMEX.INFO", item.getString("text").take(200), panel)
        }
        seen.add(id)
        // toMutableSet keeps insertion order, so once 1,001 IDs are stored, the oldest is the one
        // dropped.
        repository.vault.put(seenKey, org.json.JSONArray(seen.toList().takeLast(1_000)).toString())
        return true
    }

    suspend fun poll(context: Context) {
        val repository = Repository(context)
        if (!repository.hasSession()) return
        val now = SystemClock.elapsedRealtime()
        // 6 × 60 × 60 × 1,000 = 21,600,000 ms, so push is rescheduled at most every six hours per
        // process.
        if (lastPushSync == 0L || now - lastPushSync > 6 * 60 * 60 * 1_000L) {
            lastPushSync = now
            PushSupport.schedule(context)
        }
        // The marker is captured before the network call, so a logout or session switch during the
        // request can be detected afterwards.
        val marker = repository.sessionMarker() ?: return
        val response = repository.api("/native/events")
        val payload = org.json.JSONObject(response)
        val user = payload.getInt("user_id")
        val items = payload.getJSONArray("items")
        // On the first sync for a user, existing non-personal events are marked as seen without notifying.
        val firstSync = eventMutex.withLock {
            // If the session changed, this returns true. Only support and expiry items then reach
            // event, which rejects them on the marker check.
            if (repository.sessionMarker() != marker) return@withLock true
            val initializedKey = "events.initialized.$user"
            if (repository.vault.get(initializedKey) != null) return@withLock false
            val seenKey = "events.seen.$user"
            val array = org.json.JSONArray(repository.vault.get(seenKey) ?: "[]")
            val seen = (0 until array.length()).map { array.getString(it) }.toMutableSet()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // Support and expiry events are left unseen so that they still notify on the first
                // sync.
                if (item.optString("category") !in setOf("support", "expiry")) seen.add(item.getString("id"))
            }
            repository.vault.put(seenKey, org.json.JSONArray(seen.toList().takeLast(1_000)).toString())
            repository.vault.put(initializedKey, "yes")
            true
        }
        if (firstSync) {
            for (index in (items.length() - 1) downTo 0) {
                if (items.getJSONObject(index).optString("category") in setOf("support", "expiry")) event(context, user, items.getJSONObject(index), marker)
            }
        } else {
            // Items are handled in reverse array order.
            for (index in (items.length() - 1) downTo 0) event(context, user, items.getJSONObject(index), marker)
        }
    }

    fun schedule(context: Context) {
        // KEEP leaves an existing schedule untouched; 15 minutes is WorkManager's minimum periodic
        // interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "melromex_events",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<EventWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }
}
