/*
 * Drives MainActivity's tab screens under Robolectric against a local CabinetServer, through the
 * Screen helper, which finds nodes by substring of their semantics labels and polls with until.
 * setUp must run in order: publish the server origin, prepare the host, reset the tunnel state,
 * log in, start tracking Compose roots, build the activity, and wait until the model holds the
 * imported subscription. Each test taps through a tab and then waits for the screen text or the
 * AppViewModel state, which settle after work on real threads. tearDown winds the activity down
 * and idles before it stops the server.
 */
package info.melromex.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import info.melromex.app.AppViewModel
import info.melromex.app.MainActivity
import info.melromex.app.data.Repository
import info.melromex.app.data.SavedVpnSession
import info.melromex.app.data.UsageHistory
import info.melromex.app.platform.SupportVisibility
import info.melromex.app.vpn.TunnelRuntime
import info.melromex.app.vpn.TunnelState
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The tab screens of a logged-in user, opened from MainActivity's tab bar, against the cabinet stand-in. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that each page's lists are composed whole.
@Config(application = Application::class, qualifiers = "w411dp-h1800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * A getter, so each access asks Robolectric for the Application of the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server, and tearDown
     * stops it.
     */
    private val server = CabinetServer.start()
    private lateinit var running: ActivityController<MainActivity>
    // The activity's own model, as a recreated activity gets it back.
    private val model get() = ViewModelProvider(running.get())[AppViewModel::class.java]

    @Before
    fun setUp() {
        // Set first, so that the login and the activity built below talk to this test's server.
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        // Resets the shared tunnel state, so the screens start from an idle tunnel whatever an
        // earlier test left.
        TunnelRuntime.mutable.value = TunnelState()
        // The login happens before the activity exists, so it starts signed in; runBlocking
        // because login suspends.
        runBlocking { Repository(app).login("demo@melromex.test", "melromex") }
        // Must come before buildActivity, or the activity's Compose roots are never recorded and
        // Screen finds no nodes.
        Screen.track()
        running = Robolectric.buildActivity(MainActivity::class.java).setup()
        // until polls at most 300 times, each time advancing the main looper 100 ms and sleeping
        // 40 ms, and then fails with the screen's texts.
        Screen.until("аккаунт") { Screen.shows("Настройки") && model.state.value.let { it.imported != null && it.subscriptions.isNotEmpty() } }
    }

    @After
    fun tearDown() {
        // As in MelromexAppTest: the activity's coroutines end here, not in the next test.
        running.pause().stop().destroy()
        // 20 rounds give 2 s of looper time and 1 s of real sleep; the server is stopped only
        // after them, so requests still running as the activity winds down can reach it.
        repeat(20) { Screen.idle(100); Thread.sleep(50) }
        server.stop()
        System.clearProperty("melromex.cabinet")
    }

    @Test
    fun supportTicketThreadTakesMessagesAndReadsTheAnswer() {
        // tap takes the first node whose label contains the text and climbs to its nearest
        // clickable ancestor.
        Screen.tap("Настройки")
        Screen.tap("Поддержка")
        Screen.until("список обращений") { Screen.shows("Обращений пока нет") }
        Screen.tap("Новое обращение")
        Screen.type("Не открывается сайт")
        Screen.tap("Отправить")
        // The desk's answer arrives in the thread; while it is open, its notifications stay quiet.
        Screen.until("ответ") { Screen.shows("принято. Ответ придёт в этот чат.") }
        // Checked while the thread is still on screen.
        assertTrue(SupportVisibility.visible && SupportVisibility.ticketId != null)
        Screen.type("Спасибо")
        Screen.tap("Отправить")
        Screen.until("сообщение в переписке") { Screen.shows("Спасибо") }
        // The answer on screen was marked read.
        Screen.until("прочитано") { runBlocking { model.refreshSupport() }; model.state.value.supportUnread == 0 }
    }

    @Test
    fun promoCodeCreditsTheBalance() {
        Screen.tap("Бонусы")
        Screen.tap("Промокод")
        Screen.until("свой код") { Screen.shows("Ваш промокод") }
        Screen.tap("Ввести код")
        Screen.type("START")
        Screen.tap("Применить промокод")
        Screen.until("зачисление") { Screen.shows("На баланс зачислено 50 ₽") }
    }

    @Test
    fun renamedDeviceShowsItsNewName() {
        Screen.tap("Настройки")
        Screen.tap("Устройства")
        Screen.until("устройства подписки") { Screen.shows("1 из 3") }
        // The first node labelled this way is the one edited.
        Screen.tap("Редактировать")
        Screen.type("Телевизор")
        Screen.tap("Сохранить")
        Screen.until("новое имя") { Screen.shows("Телевизор") }
    }

    @Test
    fun settingsShowTheAccountAndMarkFavourites() {
        Screen.tap("Настройки")
        Screen.until("аккаунт") { Screen.shows("500 ₽") && Screen.shows("MELROMEX Plus") }
        Screen.tap("Избранные локации")
        Screen.tap("Германия")
        // The id of the first imported profile whose name contains "Германия", used to check the
        // model's favourites.
        val germany = model.state.value.imported!!.profiles.first { "Германия" in it.name }.id
        Screen.until("избранное") { germany in model.state.value.favorites && Screen.shows("★ Избранное") }
    }

    @Test
    fun themeChoiceRepaintsTheSystemBars() {
        Screen.tap("Настройки")
        Screen.tap("Оформление")
        // The controller is taken once, and the polls after each tap read the window's current bar
        // appearance.
        val bars = running.get().window.let { WindowCompat.getInsetsController(it, it.decorView) }
        Screen.tap("Тёмная")
        Screen.until("тёмные панели") { !bars.isAppearanceLightStatusBars }
        Screen.tap("Светлая")
        Screen.until("светлые панели") { bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars }
    }

    @Test
    fun renewalBuysAPeriodFromTheBalance() {
        Screen.tap("Настройки")
        Screen.tap("Продлить доступ")
        Screen.until("тарифы") { Screen.shows("30 дн. · 199 ₽") }
        Screen.tap("30 дн. · 199 ₽")
        // The account shows 500 ₽ (50_000 kopeks); the 199 ₽ plan costs 19_900, leaving 30_100.
        // The tariff vanishing shows the sheet closed.
        Screen.until("покупка") { model.state.value.balance == 30_100L && !Screen.shows("30 дн. · 199 ₽") }
        // Short of money, the top-up opens with the missing sum.
        Screen.tap("Продлить доступ")
        Screen.until("тарифы") { Screen.shows("90 дн. · 539 ₽") }
        Screen.tap("90 дн. · 539 ₽")
        // 539 ₽ against the 301 ₽ left means 238 ₽ are missing, and the top-up field is prefilled
        // with 238.00.
        Screen.until("пополнение") { Screen.shows("Не хватает 238 ₽") && Screen.shows("238.00") }
    }

    @Test
    fun subscriptionHistoryLinkAndLocationVote() {
        Screen.tap("Настройки")
        Screen.tap("История подписки")
        Screen.until("покупка плана") { Screen.shows("MELROMEX Plus · 30 дн.") && Screen.shows("199 ₽") }
        Screen.tap("Назад")
        Screen.tap("Ссылка на подписку")
        // The subscription link is built on the server's secure origin.
        Screen.until("ссылка") { Screen.shows("${server.secureOrigin}/sub/") }
        Screen.tap("Назад")
        Screen.tap("Голосование за локации")
        Screen.until("голосование") { Screen.shows("Проголосовать") }
        Screen.tap("Проголосовать")
        Screen.until("голос") { Screen.shows("✓ Ваш голос") && Screen.shows("Голосов: 1") }
    }

    @Test
    fun exportedSettingsComeBackByImport() = runBlocking {
        model.advanced("accent", "arctic")
        Screen.until("акцент") { model.state.value.personal.optString("accent") == "arctic" && !model.state.value.busy }
        val file = Uri.fromFile(File(app.filesDir, "settings.json"))
        // Writes the export to a file; the string taken next is kept for the final comparison.
        exportSettingsTo(model, app, file)
        val exported = model.exportSettings()
        model.advanced("accent", "aurora")
        Screen.until("другой акцент") { model.state.value.personal.optString("accent") == "aurora" && !model.state.value.busy }
        val incoming = mutableStateOf("")
        // Reads the file into incoming, which importSettings then applies.
        importSettingsFrom(model, app, file, incoming)
        model.importSettings(incoming.value) {}
        Screen.until("импорт") { model.state.value.personal.optString("accent") == "arctic" && !model.state.value.busy }
        // The round trip holds only if the import restored every exported value.
        assertEquals(exported, model.exportSettings())
    }

    @Test
    fun trafficAndBonusesShowTheirData() {
        val account = model.repo.historyAccountId()!!
        // 3 * 1024 * 1024 bytes down, 1024 up, on one server.
        UsageHistory.get(app).recordTraffic(account, "🇳🇱 Нидерланды", 3 * 1024 * 1024, 1024)
        UsageHistory.get(app).finish(account, SavedVpnSession("s1", null, "🇳🇱 Нидерланды", System.currentTimeMillis(), 600, 3 * 1024 * 1024, 1024))
        Screen.tap("Трафик")
        // 3 * 1024 * 1024 bytes shown as "3,0 МБ" means a megabyte is counted as 1024 × 1024
        // bytes.
        Screen.until("трафик по серверам") { Screen.shows("По серверам") && Screen.shows("3,0 МБ") }
        Screen.tap("История сессий")
        // The 600 in the saved session reads as ten minutes.
        Screen.until("история сессий") { Screen.shows("00:10:00") }
        Screen.tap("Назад")
        Screen.tap("Бонусы")
        Screen.until("бонусы") { Screen.shows("Подарок недели") && Screen.shows("Вращать бесплатно") }
        Screen.tap("Вращать бесплатно")
        Screen.until("подарок") { Screen.shows("Ваш подарок:") }
    }
}
