/*
 * Runs MelromexService with START and STOP intents under Robolectric, with the VpnSystem and
 * TunnelDescriptor shadows and a local CabinetServer, and observes it through TunnelRuntime,
 * UsageHistory, LocalHistory and the core's running config. Each test logs in, starts the service,
 * waits with Host.await until the tunnel reaches a status, checks it, and then stops the service
 * and waits for IDLE. The tests cover presence reports, traffic counting, failover, network
 * preference with routing mode, and metered billing.
 */
package info.melromex.app.vpn

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import info.melromex.app.data.LocalHistory
import info.melromex.app.data.Repository
import info.melromex.app.data.UsageHistory
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import info.melromex.host.TunnelDescriptor
import info.melromex.host.VpnSystem
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.runBlocking
import libv2ray.CoreController
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The VPN service with the core stand-in against the replacement cabinet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [VpnSystem::class, TunnelDescriptor::class])
class MelromexServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server; tearDown stops it.
     */
    private val server = CabinetServer.start()
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        // The user has allowed the VPN.
        ShadowVpnService.setPrepareResult(null)
        // Resets the shared tunnel state so each test starts from an idle tunnel.
        TunnelRuntime.mutable.value = TunnelState()
        repo = Repository(app)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("melromex.cabinet")
    }

    /**
     * Calls the cabinet as the logged-in repository and parses the answer as JSON.
     */
    private fun api(path: String) = JSONObject(runBlocking { repo.api(path) })
    /**
     * Fails unless Host.await reports that the status was reached.
     */
    private fun reach(status: TunnelStatus) = assertTrue(Host.await(app) { TunnelRuntime.state.value.status == status })
    /**
     * A null profile leaves the choice to the service, as the network-preference test shows.
     */
    private fun connect(profile: String?) = ContextCompat.startForegroundService(
        app, Intent(app, MelromexService::class.java).setAction("info.melromex.app.START").putExtra("info.melromex.app.PROFILE", profile),
    )
    /**
     * SHOW_DETAILS asks for the completed session to open its details, which the first test checks
     * through openDetails.
     */
    private fun disconnect() = app.startService(
        Intent(app, MelromexService::class.java).setAction("info.melromex.app.STOP").putExtra("info.melromex.app.SHOW_DETAILS", true),
    )

    @Test
    fun connectionCarriesTrafficShowsTheDeviceOnlineAndEndsInHistory() {
        runBlocking { repo.login("demo@melromex.test", "melromex") }
        val plan = api("/subscriptions").getJSONArray("subscriptions").getJSONObject(0)
        val imported = runBlocking { repo.importSubscription(plan.getString("subscription_url")) }
        // What the view model stores for the account's subscription; presence reports it.
        repo.vault.put("account.subscription_id", plan.getInt("id").toString())
        // The second profile is used, so the checks below prove the requested profile was
        // connected, not a default.
        connect(imported.profiles[1].id)
        reach(TunnelStatus.CONNECTED)
        assertEquals(imported.profiles[1].id, TunnelRuntime.state.value.profileId)
        val devices = "/subscription/devices?subscription_id=${plan.getInt("id")}"
        assertTrue(Host.await(app) { api(devices).getJSONArray("devices").getJSONObject(0).getBoolean("online") })
        // The host's own traffic passes the core's health inbound to a local far end.
        val inbounds = CoreController.running!!.config!!.getJSONArray("inbounds")
        // Exactly one inbound is tagged health; its port and first account give the proxy address
        // and credentials.
        val health = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.single { it.getString("tag") == "health" }
        val account = health.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0)
        // On a 407 the authenticator repeats the request with basic proxy credentials.
        val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", health.getInt("port"))))
            .proxyAuthenticator { _, response ->
                response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(account.getString("user"), account.getString("pass"))).build()
            }.build()
        MockWebServer().use { origin ->
            origin.enqueue(MockResponse().setBody("x".repeat(65_536)))
            client.newCall(Request.Builder().url(origin.url("/file")).build()).execute().use { it.body!!.string() }
        }
        assertTrue(Host.await(app) { TunnelRuntime.state.value.down >= 65_536 })
        assertTrue(TunnelRuntime.speeds.value.any { it.downloadMbps > 0 })
        disconnect()
        reach(TunnelStatus.IDLE)
        val completed = TunnelRuntime.completed.value!!
        assertTrue(completed.openDetails)
        assertEquals(imported.profiles[1].name, completed.tunnel.server)
        val account7 = repo.historyAccountId()!!
        assertTrue(UsageHistory.get(app).sessions(account7).first().down >= 65_536)
        // The journal lists newest first; any probe_failed entries are dropped, so only the three
        // lifecycle steps are compared.
        assertEquals(listOf("disconnected", "connected", "connecting"), LocalHistory(app).journal().map { it.getString("kind") }.filter { it != "probe_failed" })
        // The last presence report takes the device offline.
        assertTrue(Host.await(app) { !api(devices).getJSONArray("devices").getJSONObject(0).getBoolean("online") })
    }

    @Test
    fun failoverKeepsThePartOnTheFirstServerInTheHistory() {
        runBlocking { repo.login("demo@melromex.test", "melromex") }
        val plan = api("/subscriptions").getJSONArray("subscriptions").getJSONObject(0)
        val first = runBlocking { repo.importSubscription(plan.getString("subscription_url")) }.profiles[1]
        // Cleared so the null check after failover shows that switching servers completed no
        // session.
        TunnelRuntime.completed.value = null
        // A lambda, so each call reads the history afresh.
        val sessions = { UsageHistory.get(app).sessions(repo.historyAccountId()!!) }
        val before = sessions().size
        connect(first.id)
        reach(TunnelStatus.CONNECTED)
        // The server goes down: nothing passes the tunnel, and two failed checks switch to a backup.
        server.nodes.first { it.first.getString("name") == first.name }.second.close()
        // Waits up to 60 s for CONNECTED on a profile other than the first.
        assertTrue(Host.await(app, 60_000) { TunnelRuntime.state.value.let { it.status == TunnelStatus.CONNECTED && it.profileId != first.id } })
        // Dropping the older entries leaves the new ones: one session, on the first server, closed
        // by the switch.
        assertEquals(listOf(first.name), sessions().dropLast(before).map { it.server })
        assertEquals(null, TunnelRuntime.completed.value)
        disconnect()
        reach(TunnelStatus.IDLE)
        // Two new sessions in all: the first server and the backup.
        assertEquals(before + 2, sessions().size)
    }

    @Test
    fun preferredServerOfTheNetworkAndTheRoutingModeShapeTheTunnel() {
        runBlocking { repo.login("demo@melromex.test", "melromex") }
        val plan = api("/subscriptions").getJSONArray("subscriptions").getJSONObject(0)
        val preferred = runBlocking { repo.importSubscription(plan.getString("subscription_url")) }.profiles[2]
        // Stored preferences: on a mobile network use this profile, and route only the Telegram
        // service's sites.
        repo.vault.put("preferences", JSONObject().put("mobile", preferred.id).put("mode", "SITES").put("services", JSONArray().put("Telegram")).toString())
        // The network is set before the start, so the service picks the profile for mobile.
        Host.network(app, "mobile")
        connect(null)
        reach(TunnelStatus.CONNECTED)
        assertEquals(preferred.id, TunnelRuntime.state.value.profileId)
        val config = CoreController.running!!.config.toString()
        // Telegram's domain is present and YouTube's absent, so only the chosen service is routed.
        assertTrue("domain:telegram.org" in config && "domain:youtube.com" !in config)
        disconnect()
        reach(TunnelStatus.IDLE)
    }

    @Test
    fun meteredSessionIsBilledThroughTheRelay() {
        // This account is billed by time.
        runBlocking { repo.login("hourly@melromex.test", "melromex") }
        connect(null)
        reach(TunnelStatus.CONNECTED)
        val billing = TunnelRuntime.state.value.billingSessionId!!
        // The relay counts the seconds that the app keeps proving.
        assertTrue(Host.await(app) { api("/native/metered/sessions/$billing").getLong("verified_seconds") > 0 })
        disconnect()
        reach(TunnelStatus.IDLE)
        // The same billing id reaches both the stored session and the completed one.
        assertEquals(billing, UsageHistory.get(app).sessions(repo.historyAccountId()!!).first().billingId)
        assertEquals(billing, TunnelRuntime.completed.value!!.tunnel.billingSessionId)
    }
}
