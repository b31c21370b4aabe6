/*
 * Decides whether to bring up the tunnel on Wi-Fi, or post a notification asking the user to.
 * observe reacts to a validated Wi-Fi network, and schedule enqueues WifiWorker; both paths end in
 * evaluate. evaluate reads stored preferences and the session through Repository and asks
 * Personalization.wifiDecision. It then honours the pause deadline that pause writes, tries
 * QuickControls.toggle, and otherwise falls back to a rate-limited notification. The visible flag
 * set from outside, the running guard and lastPrompt are shared by every call.
 */
package info.melromex.app.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import info.melromex.app.data.Personalization
import info.melromex.app.data.Repository
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WifiProtection {
    // The setter's JVM name is moved aside so that setVisible below, which MainActivity calls, does
    // not clash with it.
    @Volatile @set:JvmName("assignVisible") var visible = false
    /**
     * Lets overlapping evaluate calls from the callback and the worker return at once instead of
     * running together.
     */
    private val running = AtomicBoolean(false)
    /**
     * Time in milliseconds of the last posted prompt, held only in memory, so a new process starts
     * again from 0.
     */
    @Volatile private var lastPrompt = 0L

    fun setVisible(value: Boolean) {
        visible = value
    }

    /**
     * Returns null without fine-location permission, or when the WifiManager lookup or
     * Personalization.ssid throws.
     */
    fun currentSsid(context: Context): String? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return null
        return runCatching {
            Personalization.ssid(
                context.applicationContext.getSystemService(WifiManager::class.java)
                    .connectionInfo?.ssid
            )
        }.getOrNull()
    }

    /**
     * Registration failures are swallowed by runCatching.
     */
    fun observe(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        runCatching {
            manager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(
                        network: Network,
                        capabilities: NetworkCapabilities
                    ) {
                        // Only a Wi-Fi network that is also validated triggers evaluate, which
                        // runs on an IO coroutine so the callback thread is not blocked.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ) CoroutineScope(Dispatchers.IO).launch { evaluate(context) }
                    }
                }
            )
        }
    }

    fun evaluate(context: Context) {
        // Only one caller wins the swap from false to true; a second one returns immediately
        // rather than waiting.
        if (!running.compareAndSet(false, true)) return
        try {
            val repo = Repository(context)
            // With no stored preferences the method stops here; this return still passes through
            // finally, which clears running.
            val root = JSONObject(repo.vault.get("preferences") ?: return)
            if (QuickControls.networkKind(context) != "wifi" || !repo.hasSession()) return
            // Starting and stopping count as active along with connected, so a tunnel in
            // transition is reported to wifiDecision as active.
            val active = TunnelRuntime.state.value.status in setOf(
                TunnelStatus.CONNECTED,
                TunnelStatus.STARTING,
                TunnelStatus.STOPPING
            )
            if (!Personalization.wifiDecision(
                    root.optBoolean("auto_wifi"),
                    currentSsid(context),
                    Personalization.strings(root, "trusted_wifi"),
                    active
                )
            ) return
            // A missing or non-numeric value reads as 0, which never lies in the future, so there
            // is no pause.
            val pausedUntil = repo.vault.get("wifi.pause.until")?.toLongOrNull() ?: 0L
            if (pausedUntil > System.currentTimeMillis()) return
            // Start the tunnel directly where possible, otherwise prompt at most every ten minutes
            if (visible || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // A false result or an exception falls through to the notification path.
                if (runCatching { QuickControls.toggle(context, true) }.getOrNull() == true) return
            }
            // Because lastPrompt starts at 0, the first prompt in a process is never held back.
            if (System.currentTimeMillis() - lastPrompt < 600_000) return
            // lastPrompt advances only when show reports true, so a failed post does not start the
            // wait.
            if (UserNotifications.show(
                    context,
                    "wifi",
                    910,
                    "Защитить Wi-Fi?",
                    "Открыта сеть вне списка доверенных. Нажмите, чтобы включить VPN.",
                    "wifi_connect"
                )
            ) lastPrompt = System.currentTimeMillis()
        } catch (_: Exception) {
        } finally {
            // Reached on every exit path, including early returns and swallowed exceptions, so the
            // next trigger can evaluate again.
            running.set(false)
        }
    }

    /**
     * Stores now plus 1 800 000 ms (30 minutes); for example, a call at 1 000 000 stores 2 800
     * 000. A later call overwrites the deadline from the new current time.
     */
    fun pause(context: Context) {
        Repository(context).vault.put(
            "wifi.pause.until",
            (System.currentTimeMillis() + 30 * 60 * 1000).toString()
        )
    }

    /**
     * KEEP leaves an already enqueued melromex_wifi job as it is, so repeated calls do not reset
     * its 15-minute period; it runs only on an unmetered network.
     */
    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "melromex_wifi", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<WifiWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build()
                ).build()
        )
    }
}
