/*
 * Checks how Repository.apiRequest handles an expired access token, with a MockWebServer answering
 * each request from its queue in order. setUp points the cabinet property at the server, prepares
 * Host and stores a session with tokens a1 and r1 and user id 7, so every test starts signed in.
 * Each test enqueues replies, runs one authorized GET to /balance through call, then reads back
 * the recorded requests or the stored session to see how many refreshes happened and whether the
 * session survived.
 */
package info.melromex.app.data

import android.app.Application
import info.melromex.host.Host
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiRefreshTest {
    /**
     * One server per test instance; JUnit builds a new instance for each test, so queued replies
     * never carry over.
     */
    private val server = MockWebServer()
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        server.start()
        // Points the app's cabinet base address at the mock server, with the trailing slash
        // trimmed off.
        System.setProperty("melromex.cabinet", server.url("/").toString().trimEnd('/'))
        Host.prepare(RuntimeEnvironment.getApplication())
        repo = Repository(RuntimeEnvironment.getApplication())
        runBlocking {
            repo.saveSession(JSONObject().put("access_token", "a1").put("refresh_token", "r1").put("user", JSONObject().put("id", 7)))
        }
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("melromex.cabinet")
    }

    /**
     * Replies are served in the order they are enqueued, whatever path the app asks for.
     */
    private fun reply(code: Int, body: JSONObject = JSONObject()) = server.enqueue(MockResponse().setResponseCode(code).setBody(body.toString()))
    /**
     * runCatching turns a thrown ApiException into a failed Result, so tests can read its status
     * without try blocks.
     */
    private fun call() = runBlocking { runCatching { repo.apiRequest(true, "/balance", JSONObject(), "GET") } }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetried() {
        // Expected order: the 401 for a1, then the refresh answer carrying a2 and r2, then the
        // retried call's balance.
        reply(401)
        reply(200, JSONObject().put("access_token", "a2").put("refresh_token", "r2"))
        reply(200, JSONObject().put("balance_kopeks", 5))
        assertEquals(5, JSONObject(call().getOrThrow()).getInt("balance_kopeks"))
        assertEquals("Bearer a1", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/cabinet/auth/refresh", refresh.path)
        // The refresh goes out with no bearer header and sends the old refresh token r1 in its
        // JSON body.
        assertNull(refresh.getHeader("Authorization"))
        assertEquals("r1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"))
        // The rotated session replaces the old one and keeps the stored user.
        val session = repo.session()!!
        assertEquals("r2", session.getString("refresh_token"))
        assertEquals(7, session.getJSONObject("user").getInt("id"))
    }

    @Test
    fun aSecondUnauthorizedAnswerIsNotRefreshedAgain() {
        reply(401)
        reply(200, JSONObject().put("access_token", "a2").put("refresh_token", "r2"))
        reply(401)
        // After one refresh, the retried call's 401 is thrown as is: three requests in all, and no
        // second refresh.
        assertEquals(401, (call().exceptionOrNull() as ApiException).status)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun aRejectedRefreshLogsOutAndOtherFailuresKeepTheSession() {
        // A 500 from the refresh fails the call with that status but keeps the session; a 401 from
        // the refresh drops both the session and its marker.
        reply(401)
        reply(500)
        assertEquals(500, (call().exceptionOrNull() as ApiException).status)
        assertTrue(repo.hasSession())
        reply(401)
        reply(401)
        assertEquals(401, (call().exceptionOrNull() as ApiException).status)
        assertFalse(repo.hasSession())
        assertNull(repo.sessionMarker())
    }
}
