/*
 * Runs network diagnostics off the main thread. It finds a non-VPN network with internet access,
 * reports that network's state and a probe of the profile, and reads the real exit address and
 * country over that network. It can also time one named service through a short-lived core.
 * physical feeds both compatibility and directExit, while service runs under a shared mutex
 * because it writes the geoip file and starts a core.
 */
package info.melromex.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import info.melromex.app.vpn.RemoteCore
import info.melromex.app.vpn.TunnelRuntime
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NetworkTools {
    /**
     * Serializes service calls so two callers never copy geoip.dat or run a core at the same time.
     */
    private val mutex = Mutex()
    /**
     * linkedMapOf keeps insertion order, and its keys are the only names service accepts.
     */
    val services = linkedMapOf(
        "YouTube" to "https://www.youtube.com/generate_204",
        "Telegram" to "https://telegram.org/",
        "Интернет" to "https://www.gstatic.com/generate_204"
    )

    /**
     * Keeps non-VPN networks with internet capability, and sorting on the validated flag puts true
     * first, so a validated network wins. The stable sort keeps system order among ties, and the
     * result is null when nothing qualifies.
     */
    fun physical(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        return manager.allNetworks
            .filter { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@filter false
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            .sortedByDescending { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
            .firstOrNull()
    }

    /**
     * tcp is null when there is no profile or the probe returns nothing, and vpn is null when no
     * health check is installed.
     */
    suspend fun compatibility(context: Context, profile: Profile?) = withContext(Dispatchers.IO) {
        val network = physical(context)
        val capabilities = network?.let { context.getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(it) }
        val tcp = profile?.let { ServerProbe.measure(listOf(it), TunnelRuntime::protectProbe).firstOrNull()?.millis }
        JSONObject()
            .put("network", network != null)
            .put("validated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("portal", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true)
            .put("tcp", tcp ?: JSONObject.NULL)
            .put("vpn", TunnelRuntime.healthCheck?.invoke() ?: JSONObject.NULL)
    }

    suspend fun directExit(context: Context) = withContext(Dispatchers.IO) {
        val network = physical(context) ?: error("Физическая сеть не найдена")
        // Sockets and DNS both go through the physical network with no proxy, so traffic bypasses
        // the VPN. A redirect is not followed, so it fails isSuccessful, and callTimeout caps each
        // whole call at 8 seconds.
        val client = OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
            })
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        try {
            // A failed address lookup throws out of the function, and the body is read up to 2048
            // bytes.
            val ip = client.newCall(Request.Builder().url("https://api4.ipify.org?format=json").build()).execute().use {
                require(it.isSuccessful)
                JSONObject(Repository.readBounded(it.body?.byteStream(), 2048)).getString("ip")
            }
            // Only characters that can appear in an IPv4 or IPv6 literal
            require(ip.length <= 45 && ip.all { it.isDigit() || it == '.' || it == ':' || it.lowercaseChar() in 'a'..'f' })
            val result = JSONObject().put("ip", ip)
            // The time includes connect, TLS and response, and it is stored only when the reply is
            // 204.
            val start = System.nanoTime()
            // A failure in this step or the next one just leaves its key out of the result.
            runCatching {
                client.newCall(Request.Builder().url("https://www.gstatic.com/generate_204").build()).execute()
                    .use { require(it.code == 204); result.put("millis", (System.nanoTime() - start) / 1_000_000) }
            }
            runCatching {
                client.newCall(Request.Builder().url("https://www.cloudflare.com/cdn-cgi/trace").build()).execute().use {
                    require(it.isSuccessful)
                    // A line such as "loc=DE" gives "DE", while lower-case or longer codes are
                    // dropped.
                    Repository.readBounded(it.body?.byteStream(), 8192).lineSequence()
                        .firstOrNull { line -> line.startsWith("loc=") }
                        ?.substringAfter('=')
                        ?.takeIf { code -> code.matches(Regex("[A-Z]{2}")) }
                        ?.let { code -> result.put("country", code) }
                }
            }
            result
        } finally {
            // Drops pending calls and pooled sockets bound to the network once the result is
            // returned or an error is thrown.
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
        }
    }

    suspend fun service(context: Context, profile: Profile, name: String) = withContext(Dispatchers.IO) {
        // An unknown name fails before the lock is taken.
        val target = services[name] ?: error("Неизвестный сервис")
        mutex.withLock {
            val assets = File(context.filesDir, "xray").apply { mkdirs() }
            val geoip = File(assets, "geoip.dat")
            // The asset is copied only once, and errors here are not caught by runCatching below.
            if (!geoip.exists()) context.assets.open("geoip.dat").use { input -> FileOutputStream(geoip).use(input::copyTo) }
            runCatching {
                RemoteCore(context, true).use { core ->
                    val config = RoutingConfig.make(profile, RoutingMode.ALL, emptySet(), false)
                    // A negative measurement or any exception makes the result null.
                    core.measure(config, assets.absolutePath, target).takeIf { it >= 0 }
                }
            }.getOrNull()
        }
    }
}
