/*
 * Performs one-time startup for the main app process. It first resolves the current process name
 * and returns early for the auxiliary processes. Otherwise it clears dynamic shortcuts, schedules
 * the protection, notification and background-check jobs, and starts a tunnel-state listener that
 * refreshes quick controls. Last, it enqueues a periodic subscription refresh.
 */
package info.melromex.app

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import info.melromex.app.platform.BackgroundChecks
import info.melromex.app.platform.QuickControls
import info.melromex.app.platform.UserNotifications
import info.melromex.app.platform.WifiProtection
import info.melromex.app.vpn.TunnelRuntime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MelromexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // On P and later the name comes straight from the platform; older versions search running
        // processes for this pid. The result can be null, and a null name lets the full setup run.
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName()
        else getSystemService(ActivityManager::class.java).runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        // The auxiliary `:core` and `:diagnostics` processes skip the app-wide setup below.
        if (process?.endsWith(":core") == true) return
        if (process?.endsWith(":diagnostics") == true) return
        // runCatching keeps a shortcut-removal failure from aborting the rest of startup.
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(this) }
        WifiProtection.observe(this); WifiProtection.schedule(this)
        UserNotifications.schedule(this)
        BackgroundChecks.schedule(this)
        // The scope is never cancelled, so the collector lives as long as the process.
        // SupervisorJob keeps one failed child from cancelling the scope.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Refresh runs only when the status or server pair changes. A failed refresh is
            // swallowed so collection continues.
            TunnelRuntime.state.map { it.status to it.server }.distinctUntilChanged().collect { runCatching { QuickControls.refresh(this@MelromexApplication) } }
        }
        // Runs every 6 hours, only while connected, and retries with exponential backoff starting
        // at 1 minute.
        val work = PeriodicWorkRequestBuilder<SubscriptionRefreshWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES).build()
        // KEEP leaves an existing schedule under this name untouched, so repeated starts don't
        // reset its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("subscription-refresh", ExistingPeriodicWorkPolicy.KEEP, work)
    }
}
