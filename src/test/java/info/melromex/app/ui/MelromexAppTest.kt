package info.melromex.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import android.os.SystemClock
import info.melromex.app.AppViewModel
import info.melromex.app.MainActivity
import info.melromex.app.platform.QuickControls
import info.melromex.app.data.Repository
import info.melromex.app.data.saveSession
import info.melromex.app.vpn.CompletedVpnSession
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.android.controller.ActivityController

/** The app's screens as MainActivity composes them, against the cabinet stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MelromexAppTest {
    // Read per use: the field would otherwise hold the application of the test before.
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = CabinetServer.start()

    @Before
    fun setUp() {
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        TunnelRuntime.mutable.value = TunnelState()
        TunnelRuntime.completed.value = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Android's VPN consent counts as given, so connect() goes straight on to the service.
        ShadowVpnService.setPrepareResult(null)
        Screen.track()
    }

    @After
    fun tearDown() {
        // Ends the activity's model and lets its coroutines finish here: one left waiting on the
        // main looper, which Robolectric clears between tests, would keep the data layer's shared
        // locks for ever.
        running?.pause()?.stop()?.destroy()
        repeat(20) { Screen.idle(100); Thread.sleep(50) }
        server.stop()
        System.clearProperty("melromex.cabinet")
    }

    private var running: ActivityController<MainActivity>? = null

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { running = it }.setup().get().also { Screen.idle(1_500) }

    private fun loggedIn(preferences: JSONObject = JSONObject()) = runBlocking {
        val repo = Repository(app)
        repo.saveSession(repo.registerEmail("ann@example.org", "password1", server.legal.toSet()))
        repo.vault.put("preferences", preferences.toString())
    }

    @Test
    fun newUserGetsATrialAndThePowerButtonStartsTheTunnel() {
        val activity = launch()
        Screen.until("главная") { Screen.shows("Нажмите, чтобы получить доступ") }
        assertFalse(Screen.shows("Главная"))
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertTrue((0 until shot.height step 29).map { shot.getPixel(it * shot.width / shot.height, it) }.distinct().size > 3)
        // Logged out with no servers, the button sets up a trial device, after consent.
        Screen.tap("Подключить VPN")
        Screen.until("согласие") { Screen.shows("Я ознакомился и согласен") }
        Screen.tap("Я ознакомился и согласен")
        Screen.until("серверы пробного доступа") { Screen.shows("Нидерланды") && !Screen.shows("Я ознакомился") }
        // Entering the new account stopped any tunnel of the old one; the tap starts it.
        val services = shadowOf(app)
        while (services.peekNextStartedService() != null) services.nextStartedService
        Screen.tap("Подключить VPN")
        Screen.until("запуск VPN") { services.peekNextStartedService()?.action == "info.melromex.app.START" }
    }

    @Test
    fun locationShortcutConnectsToItsServer() {
        runBlocking { Repository(app).login("demo@melromex.test", "melromex") }
        val store = launch().viewModelStore
        val model = store.keys().firstNotNullOf { store[it] as? AppViewModel }
        Screen.until("серверы") { model.state.value.imported != null && !model.state.value.busy }
        val target = model.state.value.imported!!.profiles.last().id
        val services = shadowOf(app)
        while (services.peekNextStartedService() != null) services.nextStartedService
        // The launcher hands back the shortcut that the app marked as its own.
        running!!.newIntent(QuickControls.authorize(app, Intent("info.melromex.app.LOCATION", null, app, MainActivity::class.java).putExtra("profile_id", target)))
        Screen.until("запуск VPN") { services.peekNextStartedService()?.getStringExtra("info.melromex.app.PROFILE") == target }
    }

    @Test
    fun signedOutPersonReachesTheLoginFormFromHome() {
        // What a logout leaves: no new device account from the home button.
        Repository(app).vault.put("device.auto_disabled", "true")
        launch()
        Screen.until("главная") { Screen.shows("Нажмите, чтобы получить доступ") }
        Screen.tap("Подключить VPN")
        Screen.until("вход") { Screen.shows("Вход в аккаунт") && Screen.shows("Забыли пароль?") }
        Screen.tap("Регистрация")
        Screen.until("регистрация") { Screen.shows("Создать аккаунт") }
    }

    @Test
    fun endedSessionOpensItsSheet() {
        loggedIn()
        launch()
        Screen.until("главная") { Screen.shows("VPN выключен") }
        // What the service leaves when the user disconnects.
        TunnelRuntime.completed.value = CompletedVpnSession(TunnelState(server = "🇩🇪 Германия", down = 3 * 1024 * 1024), SystemClock.elapsedRealtime(), true)
        Screen.until("итог сессии") { Screen.shows("Сессия завершена") && Screen.shows("3,0 МБ") }
        Screen.tap("Готово")
        Screen.until("закрыт") { !Screen.shows("Сессия завершена") }
    }

    @Test
    fun emptyBalanceQuickTopUpOpensThePaymentPageThatPays() {
        server.users.first { it.optString("email") == "hourly@melromex.test" }.put("balance_kopeks", 0L)
        runBlocking { Repository(app).login("hourly@melromex.test", "melromex") }
        launch()
        Screen.until("почасовой доступ") { Screen.shows("5 ₽ / час") }
        Screen.tap("Подключить VPN")
        Screen.tap("Пополнить")
        // The link for the usual payment goes to the browser; opening the page pays it.
        var page: String? = null
        Screen.until("страница оплаты") { page = shadowOf(app).nextStartedActivity?.dataString; page != null }
        assertTrue(page!!.startsWith("${server.secureOrigin}/pay/"))
        URL(page).readText()
        running!!.pause().resume()
        Screen.until("баланс пополнен") { Screen.shows("Баланс: 100 ₽") }
    }

    @Test
    fun featurePanelFromANotificationOpensOverTheTabsAndCloses() {
        loggedIn()
        launch(Intent(app, MainActivity::class.java).putExtra("panel", "news"))
        Screen.until("новости") { Screen.shows("Новости MELROMEX") }
        Screen.until("вкладки под панелью") { Screen.shows("Главная") && Screen.shows("Баланс") }
        Screen.tap("Назад")
        assertFalse(Screen.shows("Новости MELROMEX"))
        assertTrue(Screen.shows("VPN выключен"))
    }

    @Test
    fun unlockGateRefusesWithoutAuthentication() {
        loggedIn(JSONObject().put("biometric", true))
        launch(Intent(app, MainActivity::class.java).putExtra("panel", "tv-connect"))
        Screen.until("замок") { Screen.shows("Аккаунт защищён") }
        // The device has no PIN or biometrics here, so the system prompt fails and the gate stays.
        Screen.tap("Разблокировать")
        Screen.until("отказ") { Screen.shows("Сначала настройте PIN или биометрию") }
        assertTrue(Screen.shows("Аккаунт защищён"))
        assertFalse(Screen.shows("Введите код, показанный на телевизоре"))
    }

    @Test
    fun lockedAccountOpensWithThePhonePinAndLocksWhenLeftFromView() {
        loggedIn(JSONObject().put("biometric", true))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("panel", "tv-connect"))
        Screen.until("замок") { Screen.shows("Аккаунт защищён") }
        Screen.tap("Разблокировать")
        // No fingerprint is enrolled: the prompt fails at once and the system's PIN screen follows.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "")
        Screen.idle()
        val pin = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, pin.action)
        shadowOf(activity).receiveResult(pin, Activity.RESULT_OK, null)
        Screen.until("открытый аккаунт") { Screen.shows("Введите код, показанный на телевизоре") }
        running!!.pause().stop().restart().start().resume()
        Screen.until("замок снова") { Screen.shows("Аккаунт защищён") }
    }
}
