/*
 * Drives Repository, DeviceEnrollment and AppUpdates against a local CabinetServer started per
 * test instance, with the cabinet address set from its origin. Each test follows a whole account
 * flow in order. One covers email registration that needs documents, code confirmation, login,
 * token refresh and logout on the server. Others cover device enrollment with a trial,
 * subscription import and the device limit, removal of the current device, and the signed update
 * check. The helpers failure and status unwrap the thrown error so a step can assert on an HTTP
 * status or an error code.
 */
package info.melromex.app.data

import android.app.Application
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The data layer's account jobs through the app's own Repository against the cabinet stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CabinetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = CabinetServer.start()
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        repo = Repository(app)
    }

    @After
    fun tearDown() {
        server.stop()
        // The update properties are cleared too, because updateCheckVerifiesTheSignedRelease sets
        // them and system properties outlive the test.
        listOf("melromex.cabinet", "melromex.updates", "melromex.downloads").forEach(System::clearProperty)
    }

    private fun failure(block: suspend () -> Any?) = runBlocking { runCatching { block() } }.exceptionOrNull()
    /**
     * Casts without a check: a block that succeeds or throws anything other than ApiException
     * fails the test with a cast error.
     */
    private fun status(block: suspend () -> Any?) = (failure(block) as ApiException).status
    private suspend fun subscriptions() = JSONObject(repo.api("/subscriptions")).getJSONArray("subscriptions").let { array ->
        List(array.length()) { array.getJSONObject(it) }
    }
    private suspend fun balance() = JSONObject(repo.apiRequest(true, "/balance", JSONObject(), "GET")).getLong("balance_kopeks")

    @Test
    fun emailAccountIsConfirmedByCodeLogsInAndRefreshes() = runBlocking {
        val documents = setOf("public_offer", "privacy_policy")
        // Without accepted documents registration answers 428; with both documents it returns a
        // session, which is saved.
        assertEquals(428, status { repo.registerEmail("ann@example.org", "password1", emptySet()) })
        repo.saveSession(repo.registerEmail("ann@example.org", "password1", documents))
        val code = server.outbox.single().getString("code")
        // The real code plus one, wrapped to six digits, is sure to be wrong and must get 422; for
        // example 123456 becomes 123457 and 999999 becomes 000000.
        assertEquals(422, status { repo.confirmVerificationCode("%06d".format((code.toInt() + 1) % 1_000_000)) })
        repo.confirmVerificationCode(code)
        assertTrue(JSONObject(repo.api("/auth/me")).getBoolean("email_verified"))
        assertEquals(1_000, balance())
        repo.logout()
        assertEquals(401, status { repo.login("ann@example.org", "password2") })
        // Login succeeds even with the leading space in the email.
        repo.login(" ann@example.org", "password1")
        // A rejected access token is refreshed once; the refresh rotates both tokens.
        val first = repo.session()!!
        // Only the access token is spoiled, and only on a copy, so the stored refresh token still
        // works.
        repo.saveSession(JSONObject(first.toString()).put("access_token", "stale"))
        assertEquals(1_000, balance())
        assertNotEquals(first.getString("refresh_token"), repo.session()!!.getString("refresh_token"))
        // Once the server has ended the session, the refresh is refused and the app logs out.
        repo.api("/auth/logout", JSONObject().put("refresh_token", repo.session()!!.getString("refresh_token")), authorized = false)
        assertEquals(401, status { balance() })
        assertFalse(repo.hasSession())
    }

    @Test
    fun enrolledDeviceImportsItsTrialUntilTheDeviceLimit() = runBlocking {
        val enrollment = DeviceEnrollment(app, repo)
        assertTrue(enrollment.automaticEnrollmentEnabled())
        // The first enroll without documents asks for consent; enrolling again with those
        // documents yields Ready with status active.
        val consent = enrollment.enroll() as EnrollmentResult.ConsentRequired
        assertEquals(EnrollmentResult.Ready("active", 0), enrollment.enroll(consent.documents.toSet()))
        val trial = subscriptions().single { it.optBoolean("is_trial") }
        val url = trial.getString("subscription_url")
        val imported = repo.importSubscription(url)
        assertEquals(3, imported.profiles.size)
        // Every server of the subscription answers the app's TCP ping.
        imported.profiles.map { JSONObject(it.outbound).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0) }
            .forEach { Socket(it.getString("address"), it.getInt("port")).close() }
        // One trial per device: enrolling again without the restore token is refused.
        assertEquals("device_already_registered", (failure { enrollment.enroll(consent.documents.toSet()) } as ApiException).code)
        // The trial holds one device, so a second one gets the device-limit answer.
        Host.prepare(app, "9e0d4b7a21c3f586")
        assertTrue(failure { repo.importSubscription(url) } is DeviceLimitException)
        // After the refused import the trial still lists a single device.
        assertEquals(1, JSONObject(repo.api("/subscription/devices?subscription_id=${trial.getInt("id")}")).getJSONArray("devices").length())
    }

    @Test
    fun removedDeviceLosesItsSession() = runBlocking {
        repo.login("demo@melromex.test", "melromex")
        // checkRemoteSession is true while the device is attached; after the DELETE it turns false
        // and the local session is gone.
        assertTrue(repo.checkRemoteSession())
        val plan = subscriptions().first { it.has("subscription_url") }
        repo.importSubscription(plan.getString("subscription_url"))
        val hwid = DeviceIdentity(app).deviceHash()
        repo.api("/subscription/devices/$hwid?subscription_id=${plan.getInt("id")}", method = "DELETE")
        assertFalse(repo.checkRemoteSession())
        assertFalse(repo.hasSession())
    }

    @Test
    fun updateCheckVerifiesTheSignedRelease() = runBlocking {
        // No fixed release file is published (404), so the check takes the signed envelope.
        System.setProperty("melromex.updates", server.origin)
        System.setProperty("melromex.downloads", server.origin)
        val release = AppUpdates.check(app)
        // Code 49 and the filename come from the signed envelope, and fixedSource is false for it.
        assertEquals(49 to "EXAMPLEAPP-2.4.26.apk", release.code to release.filename)
        assertFalse(release.fixedSource)
    }
}
