/*
 * The host's part of a device that Robolectric leaves out, set up before the app runs in tests and
 * in the start command: the AndroidKeyStore stand-in, an ANDROID_ID for this device, the app's signer, its network,
 * services that the app binds (created for real, see prepare), services that it starts, and a main
 * looper and clock that move on with real time.
 */
package info.melromex.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.KeyStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

object Host {
    private val started = LinkedHashMap<ComponentName, ServiceController<out Service>>()
    private var startId = 0
    private var lastTurn = 0L
    private val announced = HashSet<ConnectivityManager.NetworkCallback>()

    fun prepare(context: Context, androidId: String = "5f1c2a9e7b3d4c60") {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // The device is on a validated Wi-Fi network, which WorkManager's network constraint and
        // the app's network checks look for.
        network(context, "wifi")
        // An installed app is signed: with the key of its releases (stubs/cabinet/apk-signing.p12),
        // whose certificate the update check compares with a release's and a downloaded archive's.
        val signer = KeyStore.getInstance("PKCS12").apply { File("stubs/cabinet/apk-signing.p12").inputStream().use { load(it, "melromex".toCharArray()) } }
            .getCertificate("melromex").encoded.let(::Signature)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            @Suppress("DEPRECATION")
            signatures = arrayOf(signer)
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        }
        // bindService then creates the service, hands its binder to onServiceConnected and
        // destroys it after the last unbind, as the system does.
        System.setProperty("robolectric.bindRealServices", "true")
        // Services left from an earlier run end, as they would with its process.
        started.values.forEach { runCatching { it.destroy() } }
        started.clear()
        announced.clear()
        lastTurn = System.nanoTime()
    }

    /**
     * The device moves to another network as the system switches it: "wifi" (named [ssid]),
     * "mobile" or "none". The networks before are lost and the new one is validated; the apps'
     * network callbacks hear of both (Robolectric hands them each change of capabilities).
     */
    fun network(context: Context, kind: String, ssid: String? = null) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(connectivity)
        val before = connectivity.allNetworks.toList()
        val type = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "mobile" to ConnectivityManager.TYPE_MOBILE)[kind]
        shadow.setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })
        val network = connectivity.activeNetwork
        for (old in before) {
            if (old != network) shadow.removeNetwork(old)
            shadow.setNetworkCapabilities(old, ShadowNetworkCapabilities.newInstance())
        }
        val wifi = kind == "wifi"
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(if (wifi && ssid != null) ssid else "<unknown ssid>") },
        )
        network ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // What a phone's own network has and what a NetworkRequest asks by default.
            listOf(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach(::addCapability)
            if (wifi) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadow.setNetworkCapabilities(network, capabilities)
    }

    /**
     * One turn of the system: services that the app started are created and get their start
     * commands, those stopped by stopService or stopSelf are destroyed, and the main looper runs
     * with the clock moved on by the real time since the last turn.
     */
    fun turn(context: Context) {
        val application = shadowOf(context.applicationContext as Application)
        // Robolectric records binds among the starts; a bind intent names no action.
        generateSequence { application.nextStartedService }.filter { it.action != null }.forEach { intent ->
            val component = intent.component ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out Service>
            started.getOrPut(component) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        // A network callback hears of the current network once registered, as on a phone: the
        // network's capabilities, set again, reach the callbacks that have not heard of it.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(connectivity).networkCallbacks
        if (!announced.containsAll(callbacks)) {
            announced += callbacks
            connectivity.activeNetwork?.let { shadowOf(connectivity).setNetworkCapabilities(it, connectivity.getNetworkCapabilities(it)) }
        }
        generateSequence { application.nextStoppedService }.forEach { intent -> intent.component?.let { started.remove(it)?.destroy() } }
        started.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { started.remove(it.key)?.destroy() }
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTurn))
        lastTurn = now
    }

    /** Turns the system while real time passes, until [done] holds or [millis] run out; returns done(). */
    fun await(context: Context, millis: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            turn(context)
            Thread.sleep(10)
        }
        return true
    }
}
