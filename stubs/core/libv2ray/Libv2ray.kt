/*
 * Stand-in for the gomobile binding of the v2ray/xray core (package libv2ray), which no registry
 * serves. It runs no core: it cannot read the TUN device, so traffic that other apps send into the
 * tunnel goes nowhere while it runs. What it does for real is what the app's own code needs of the
 * core: it serves the config's loopback HTTP-proxy inbounds (the app's "health" and "meter"
 * inbounds) with their credentials, connects out directly in place of the outbound that the routing
 * names once its server (the outbound's vnext) answers a TCP connection, counts the bytes it relays per outbound tag, and times a GET for measureOutboundDelay.
 */
package libv2ray

import java.net.HttpURLConnection
import java.net.URL

object Libv2ray {
    @Volatile
    var environment: String = ""
        private set

    @JvmStatic
    fun initCoreEnv(envPath: String, xudpKey: String) {
        environment = envPath
    }

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /** Milliseconds for a GET of url made directly, or -1 when it does not answer 200 or 204. */
    @JvmStatic
    fun measureOutboundDelay(configJson: String, url: String): Long {
        // The config must still be valid core JSON, as the real core parses it first.
        org.json.JSONObject(configJson).getJSONArray("outbounds")
        val started = System.nanoTime()
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            if (code == 200 || code == 204) (System.nanoTime() - started) / 1_000_000 else -1
        } finally {
            connection.disconnect()
        }
    }
}
