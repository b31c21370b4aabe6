/*
 * Drives AppViewModel through the actions the screens trigger, against a CabinetServer, and checks
 * the resulting AppState. setUp points the melromex.cabinet system property at the server before
 * Host.prepare and the model are created, then waits for the first idle state; tearDown stops the
 * server and clears the property. Most tests start an action, block in idle until the state meets
 * a predicate, and read the outcome from that snapshot. Several build a second AppViewModel on the
 * same application to check what survives a restart, and some call suspend members directly inside
 * runBlocking.
 */
package info.melromex.app

import android.app.Application
import info.melromex.app.data.DeviceIdentity
import info.melromex.app.data.ExperienceRules
import info.melromex.app.data.Repository
import info.melromex.app.data.RoutingMode
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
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

/** The view model's jobs as the screens start them, against the cabinet stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application of the running
     * Robolectric test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started when the class is instantiated; JUnit 4 makes a new instance per test method, so
     * each test gets its own server, stopped in tearDown.
     */
    private val server = CabinetServer.start()
    private lateinit var model: AppViewModel
    /**
     * Consent keys for registration and the failure test; the automatic-device test instead passes
     * the legalDocuments list the server returned.
     */
    private val documents = setOf("public_offer", "privacy_policy")

    @Before
    fun setUp() {
        // Set before the model is built; the failure test shows that a model created after this
        // property changes talks to the new address.
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        model = AppViewModel(app)
        // Waiting here gives every test a model that is initialized and not busy before its first
        // action.
        idle()
    }

    @After
    fun tearDown() {
        // Stop the server first, then clear the property, so the next setUp starts without a
        // leftover address.
        server.stop()
        System.clearProperty("melromex.cabinet")
    }

    /** Waits until [done] holds for the state, as MainActivity waits for initialized and idle. */
    private fun idle(of: AppViewModel = model, done: (AppState) -> Boolean = { it.initialized && !it.busy }): AppState {
        // A false result from Host.await fails here, with the last state's text as the message.
        assertTrue(of.state.value.toString(), Host.await(app) { done(of.state.value) })
        // Reads the value again after the wait, so the snapshot may be newer than the one that
        // satisfied done.
        return of.state.value
    }

    private fun login(): AppState {
        // Credentials the CabinetServer accepts; the failure test shows that another password gets
        // an error message.
        model.login("demo@melromex.test", "melromex")
        return idle()
    }

    @Test
    fun firstStartEndsIdleAndLoggedOut() {
        val state = model.state.value
        assertTrue(state.initialized && !state.busy)
        assertFalse(state.loggedIn)
    }

    @Test
    fun logInImportsThePlanAndLogOutForgetsIt() {
        val state = login()
        // The same starting balance of 50_000 underlies the top-up and tariff sums below.
        assertEquals(50_000L, state.balance)
        assertEquals(3, state.imported!!.profiles.size)
        // Another start reads the account from disk.
        assertEquals(state.user!!.getLong("id"), idle(AppViewModel(app)).user!!.getLong("id"))
        model.logout()
        val out = idle()
        assertFalse(out.loggedIn)
        // The elvis expression is null only when both fields are cleared; either one surviving
        // fails the check.
        assertNull(out.imported ?: out.user)
        // After a logout the home button leads to the login form, not to a new device account.
        model.automaticDevice()
        assertEquals("account", idle().featurePanel)
    }

    @Test
    fun registrationIsConfirmedByTheMailedCode() {
        // The server mails one code here, so after the resend the outbox holds two letters.
        model.registerEmail("ann@example.org", "password1", documents)
        assertEquals("verify", idle().authPanel)
        model.resendVerificationCode()
        assertEquals("Код отправлен повторно", idle().message)
        assertEquals(2, server.outbox.size)
        // Uses the newest letter, the resent code.
        model.confirmVerificationCode(server.outbox.last().getString("code"))
        val state = idle()
        assertNull(state.authPanel)
        assertTrue(state.user!!.getBoolean("email_verified"))
        // A fresh account starts with 1_000, not the demo account's 50_000.
        assertEquals(1_000L, state.balance)
    }

    @Test
    fun forgottenPasswordIsResetByTheMailedKey() {
        model.forgotPassword("demo@melromex.test")
        assertEquals("Ссылка для смены пароля отправлена на почту", idle().message)
        // The letter's link is not readable by the app (AuthLinks' empty literals); its key is.
        model.resetPassword(server.outbox.last().getString("token"), "password2")
        assertEquals("Пароль изменён. Войдите с новым паролем", idle().message)
        model.login("demo@melromex.test", "password2")
        assertTrue(idle().loggedIn)
    }

    @Test
    fun automaticDeviceAsksConsentThenStartsTheTrial() {
        model.automaticDevice()
        val consent = idle()
        // Without documents the call stops at the consent stage; the second call passes the
        // documents the server listed.
        assertEquals("consent", consent.deviceStage)
        model.automaticDevice(consent.legalDocuments.toSet())
        val state = idle()
        assertTrue(state.loggedIn)
        assertTrue(state.subscriptions.first().getBoolean("is_trial"))
        assertEquals(3, state.imported!!.profiles.size)
        // Reinstalled on the same phone: the device is known, so the consent gives way to the login form.
        app.getSharedPreferences("melromex.secure.v1", 0).edit().clear().commit()
        val reinstalled = AppViewModel(app).also { idle(it) }
        reinstalled.automaticDevice(consent.legalDocuments.toSet())
        // Checks both fields at once: the stage returns to idle and the account panel opens.
        assertEquals("idle" to "account", idle(reinstalled).let { it.deviceStage to it.featurePanel })
    }

    @Test
    fun serverIsSelectedByHandOrTheFastestAutomatically() {
        val ids = login().imported!!.profiles.map { it.id }
        var connects = 0
        model.selectServer(ids[1]) { connects++ }
        var state = idle()
        // Choosing a server by hand turns automaticServer off.
        assertEquals(ids[1] to false, state.imported!!.selectedId to state.automaticServer)
        model.selectServer("gone") { connects++ }
        assertEquals("Сервер больше не доступен", idle().message)
        model.autoSelectServer({ connects++ })
        state = idle()
        assertTrue(state.automaticServer && state.imported!!.selectedId in ids)
        // connects counts callback calls. The manual choice and the automatic one each call it
        // once, and the unknown id does not, giving 2.
        assertEquals(2, connects)
    }

    @Test
    fun presetSetsRoutingAndServer() {
        val chosen = login().imported!!.profiles.last().id
        // Saved from the settings of the moment, then those settings change before it is used.
        model.setMode(RoutingMode.ALL)
        idle()
        model.setSplit("exclude", emptySet()) {}
        idle()
        model.savePreset("Работа", "work", chosen)
        idle()
        model.setMode(RoutingMode.SMART)
        idle()
        model.setSplit("all", emptySet()) {}
        idle()
        // The new model must read the preset from storage, not from the first model's memory.
        val restarted = AppViewModel(app).also { idle(it) }
        var connected = false
        restarted.activatePreset("work") { connected = true }
        val state = idle(restarted)
        assertTrue(connected)
        // Replacing the profile id with a fixed word lets one string cover mode, split and server.
        // ALL and exclude are the values from before savePreset, not the SMART and all set
        // afterwards.
        assertEquals("ALL/exclude/chosen", "${state.mode}/${state.personal.getString("split")}/${state.imported!!.selectedId}".replace(chosen, "chosen"))
    }

    @Test
    fun topUpOpensThePaymentAndTheRefreshSeesTheMoney() {
        login()
        var page: String? = null
        model.topup(20_000, "card", null) { page = it }
        idle()
        // The payment page must come from the server's secure origin.
        assertTrue(page!!.startsWith("${server.secureOrigin}/pay/"))
        // Reading the page acts as the visit to it; after that, the refresh on resume finds 50_000
        // + 20_000 = 70_000.
        URL(page).readText()
        model.onResume(true)
        // Waits on refreshing rather than busy, because onResume's refresh has its own flag.
        val state = idle { !it.refreshing }
        assertEquals(70_000L, state.balance)
        assertEquals("Оплата получена · баланс пополнен", state.message)
    }

    @Test
    fun supportTicketIsAnsweredAndRead() = runBlocking {
        login()
        val ticket = model.createSupportTicket("Не подключается", "key-1")
        // The same key, key-1, returns the same ticket id, so a repeated submit creates no second
        // ticket.
        assertEquals(ticket.getInt("id"), model.createSupportTicket("Не подключается", "key-1").getInt("id"))
        model.refreshSupport()
        assertEquals(1, model.state.value.supportUnread)
        // Reads the thread through a separate Repository on the same app; the second message's id
        // is the one passed to readSupport as read.
        val answer = JSONObject(Repository(app).api("/native/support/tickets/${ticket.getInt("id")}/messages")).getJSONArray("items").getJSONObject(1)
        model.readSupport(ticket.getInt("id"), answer.getLong("id"))
        assertEquals(0, model.state.value.supportUnread)
        model.supportSettings(ticket.getInt("id"), "Подключение", closed = true, notify = false)
        // One string checks the new title and the closed flag together.
        assertEquals("Подключение/true", model.supportTickets(0).getJSONArray("items").getJSONObject(0).let { "${it.getString("title")}/${it.getBoolean("closed")}" })
        model.deleteTicket(ticket.getInt("id"))
        assertEquals(0, model.supportTickets(0).getJSONArray("items").length())
    }

    @Test
    fun tariffIsBoughtFromTheBalanceOrAsksForTheMissingSum() {
        login()
        var missing = 0L
        var done = 0
        model.buyTariff(1, 365, "year", JSONObject(), { missing = it }) { done++ }
        idle()
        // A year costs more than the balance, so the first callback gets the shortfall, 149_000
        // beyond the 50_000 held, and done is not called.
        assertEquals(149_000L, missing)
        model.buyTariff(1, 30, "month", JSONObject(), { missing = it }) { done++ }
        val state = idle()
        assertEquals(1, done)
        // The month is paid from the balance: 50_000 − 30_100 puts its price at 19_900.
        assertEquals(30_100L to "Подписка оформлена", state.balance to state.message)
    }

    @Test
    fun bonusCardVisitAndHistoryAndDiagnostics() = runBlocking {
        login()
        assertEquals(1, model.rewardVisit().getJSONObject("state").getInt("weekly_progress"))
        val card = model.rewardCard(2, "r1")
        // Repeating card 2 with the same key r1 returns an identical result, so a retry does not
        // draw again.
        assertEquals(card.toString(), model.rewardCard(2, "r1").toString())
        // The card's prize shows up as the first history entry.
        assertEquals(card.getJSONObject("result").getString("label"), model.rewardHistory().getJSONArray("items").getJSONObject(0).getString("label"))
        assertTrue(model.diagnostics().contains("Кабинет: доступен"))
    }

    @Test
    fun newsArticleIsMarkedReadForTheUser() {
        login()
        model.refreshNews(true)
        // refreshNews returns before the list arrives, so this waits for both items rather than
        // for busy to clear.
        val item = idle { it.news.size == 2 }.news.first()
        assertEquals(item.getString("title"), runBlocking { model.newsArticle(item) }.getString("title"))
        val restarted = AppViewModel(app).also { idle(it) }
        restarted.refreshNews()
        // The read mark survives a new model and is stored under ExperienceRules.newsKey.
        assertEquals(setOf(ExperienceRules.newsKey(item)), idle(restarted) { it.news.size == 2 }.newsRead)
    }

    @Test
    fun tvCodeApprovedOnThePhoneSignsTheTvIn() {
        model.startTvPairing()
        val old = idle { it.tvRequest != null }.tvRequest!!.getString("display_code")
        // «Новый код» cancels the old one on the server.
        model.startTvPairing()
        // Elvis binds tighter than !=, so this waits until a display code exists and differs from
        // the first one; a missing request counts as the old code.
        val code = idle { it.tvRequest?.getString("display_code") ?: old != old }.tvRequest!!.getString("display_code")
        // A second model on the same app acts as the phone that approves.
        val phone = AppViewModel(app).also { idle(it) }
        phone.login("demo@melromex.test", "melromex")
        idle(phone)
        phone.inspectTv(old)
        // The cancelled first code is refused with the expiry message.
        assertEquals("Время подтверждения истекло. Повторите вход", idle(phone).message)
        phone.inspectTv(code)
        assertEquals(code, idle(phone).tvApproval!!.getString("display_code"))
        phone.approveTv()
        assertEquals("Устройство подключено", idle(phone).message)
        // The original model, acting as the TV, must end with no pending request and the demo user
        // signed in.
        val tv = idle { it.tvRequest == null && it.user != null && !it.busy }
        assertEquals("demo@melromex.test", tv.user!!.getString("email"))
    }

    @Test
    fun bonusSpinAndPromoCode() = runBlocking {
        login()
        assertEquals(1, model.rewardState().getInt("attempts"))
        val spin = model.rewardSpin()
        assertTrue(spin.getJSONObject("result").getString("label").isNotBlank())
        assertEquals(1, spin.getJSONObject("state").getInt("spins_today"))
        // The spaces around the code do not stop it from being activated.
        assertEquals("activated", model.activatePromo(" start ").getString("status"))
    }

    @Test
    fun deviceIsRenamedThenSignedOutOrRemovedWhichEndsItsSession() {
        val plan = login().activeSubscriptionId!!
        // This device's hash serves as the hwid in the device calls.
        val hwid = DeviceIdentity(app).deviceHash()
        var done = 0
        model.renameDevice(plan, hwid, "Телефон") { done++ }
        idle()
        val devices = runBlocking { model.loadDevices(plan) }.getJSONArray("devices")
        assertEquals("Телефон", devices.getJSONObject(0).getString("local_name"))
        // Both ending actions get the same check: the session is live before and gone after,
        // followed by a new login for the next round.
        for (end in listOf(model::signOutDevice, model::removeDevice)) {
            // The foreground session check ties this session to the device, as PollSession does.
            assertTrue(runBlocking { model.checkRemoteSession(); model.state.value.loggedIn })
            end(plan, hwid) { done++ }
            idle()
            runBlocking { model.checkRemoteSession() }
            assertFalse(model.state.value.loggedIn)
            login()
        }
        // One rename, one sign-out and one removal give 3 callbacks.
        assertEquals(3, done)
    }

    @Test
    fun failedActionsEndIdleWithAMessageOrTheDeviceLimitPanel() {
        model.login("demo@melromex.test", "wrong")
        assertEquals("Проверьте почту и пароль или войдите заново", idle().message)
        // A key with a space is no verify key; the user sees a hint, never the exception's text.
        model.verifyEmail("not a key")
        assertEquals("Проверьте введённые данные", idle().message)
        // The trial holds one device: on another one the chosen subscription hits the limit.
        model.automaticDevice(documents)
        // The trial id is read while the model still runs on the first device.
        val trial = idle().activeSubscriptionId!!
        // Preparing Host with a second argument moves the model to another device, while the
        // trial's single slot stays with the first one.
        Host.prepare(app, "9e0d4b7a21c3f586")
        // Detaching locally and then choosing the trial makes this second device hit the limit.
        model.detachDeviceLocally { model.chooseSubscription(trial) }
        assertEquals("device-limit", idle { it.featurePanel != null && !it.busy }.featurePanel)
        // Binding port 0 and closing the socket leaves a port with nothing listening, so
        // connections to it are refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("melromex.cabinet", "http://127.0.0.1:$closed")
        val offline = AppViewModel(app).also { idle(it) }
        offline.forgotPassword("ann@example.org")
        // A refused connection yields the no-connection message rather than the exception text.
        assertEquals("Нет связи с сервером. Проверьте подключение к интернету", idle(offline).message)
    }
}
