package info.melromex.app.platform

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import info.melromex.app.data.Repository
import info.melromex.app.data.SubscriptionDays
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * What the app checks while it is closed: that this device's session still stands (the UI polls
 * it only while open, and a remote sign-out must also stop the VPN), and whether the subscription
 * ends within three days.
 */
object BackgroundChecks {
    fun schedule(context: Context) {
        // KEEP leaves an already scheduled job and its timing untouched; twice a day catches every
        // day of the reminder window.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "melromex_checks",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CheckWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    class CheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val repo = Repository(applicationContext)
            if (!repo.hasSession()) return Result.success()
            try {
                // A revoked session is wiped here and the VPN stopped; a network failure waits
                // for the next run.
                repo.checkRemoteSession()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            remind(applicationContext, repo)
            return Result.success()
        }
    }

    /**
     * The subscription expiry reminder, once for each day left. "Напоминания о подписке" is the
     * expiry category's switch (notify_expiry), which show() obeys.
     */
    fun remind(context: Context, repo: Repository) {
        val expiry = repo.imported()?.expiry
        val days = SubscriptionDays.remaining(null, expiry) ?: return
        if (days !in 1..3) return
        val key = "$expiry:$days"
        if (repo.vault.get("reminder.expiry") == key) return
        if (UserNotifications.show(context, "expiry", 911, "MELROMEX.INFO", "Подписка скоро закончится. Осталось ${SubscriptionDays.label(days)}", "account")) {
            repo.vault.put("reminder.expiry", key)
        }
    }
}
