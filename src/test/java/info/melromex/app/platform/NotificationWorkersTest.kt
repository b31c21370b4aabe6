/*
 * Checks that UserNotifications, BackgroundChecks and MelromexMessagingService post notifications
 * through WorkManager. The tests run under HostRunner against a local CabinetServer with the demo
 * user logged in. Each test triggers work, then polls with Host.await until the expected text
 * shows among the active notifications read by texts. SupportVisibility is global state, so
 * tearDown resets it to keep an on-screen ticket from carrying into the next test.
 */
package info.melromex.app.platform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import info.melromex.app.data.Repository
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import info.melromex.host.HostRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Events and push messages reach the user as notifications through WorkManager's workers. */
@RunWith(HostRunner::class)
@Config(application = Application::class)
class NotificationWorkersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = CabinetServer.start()
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        // On newer Android, notifications are posted only once this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repo = Repository(app)
        runBlocking { repo.login("demo@melromex.test", "melromex") }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("melromex.cabinet")
        SupportVisibility.visible = false
    }

    /**
     * Collects EXTRA_TEXT of each active notification; one without text yields the string null.
     */
    private fun texts() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .map { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun supportReplyIsNotifiedUnlessItsTicketIsOnScreen() {
        // Posts a support message, using the text as its idempotency key so each distinct text
        // counts as its own request.
        fun reply(text: String) = JSONObject(runBlocking { repo.api("/native/support/tickets", JSONObject().put("text", text).put("idempotency_key", text)) })
        val other = reply("Вопрос по оплате")
        val open = reply("Не подключается")
        SupportVisibility.visible = true
        // Marks the second ticket as open on screen, so only the first ticket's reply should
        // become a notification.
        SupportVisibility.ticketId = open.getInt("id")
        UserNotifications.schedule(app)
        // Events are handled newest first, so the reply on screen has been passed over by then.
        assertTrue(Host.await(app) { other.getJSONObject("last_message").getString("text") in texts() })
        assertEquals(1, texts().size)
    }

    @Test
    fun subscriptionEndingSoonIsRemindedOnce() {
        // Expiry in seconds, two days minus a minute ahead, so the reminder's count of remaining
        // days is 2.
        val expiry = System.currentTimeMillis() / 1000 + 2 * 86_400 - 60
        repo.vault.put("subscription", JSONObject().put("url", "https://sub.example/x").put("profiles", JSONArray()).put("expiry", expiry).toString())
        BackgroundChecks.schedule(app)
        assertTrue(Host.await(app) { texts().any { it.startsWith("Подписка скоро закончится. Осталось 2") } })
        // Once the job has noted the day, another check on it stays quiet.
        assertTrue(Host.await(app) { repo.vault.get("reminder.expiry") != null })
        // Clears what was shown and calls remind directly; with the day already noted, nothing new
        // is posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        BackgroundChecks.remind(app, repo)
        assertEquals(0, texts().size)
    }

    @Test
    fun pushMessageIsNotified() {
        val user = JSONObject(runBlocking { repo.api("/auth/me") }).getLong("id")
        // Each push builds a fresh service and hands it a data message for the current user; the
        // id is spliced into the amount, so 00 gives 100 and 50 gives 150.
        fun push(id: String) = Robolectric.buildService(MelromexMessagingService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("melromex@fcm.googleapis.com")
            .setData(mapOf("id" to id, "category" to "payments", "text" to "Баланс пополнен на 1$id ₽", "panel" to "account", "user_id" to "$user")).build())
        push("00")
        assertTrue(Host.await(app) { "Баланс пополнен на 100 ₽" in texts() })
        // A category turned off in the notification settings stays quiet.
        repo.vault.put("preferences", JSONObject().put("notify_payments", false).toString())
        push("50")
        assertTrue(Host.await(app, 3_000) { "Баланс пополнен на 150 ₽" in texts() }.not())
    }
}
