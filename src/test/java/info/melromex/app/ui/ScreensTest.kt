package info.melromex.app.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import info.melromex.app.AppViewModel
import info.melromex.app.data.SavedVpnSession
import info.melromex.app.data.UsageHistory
import info.melromex.app.platform.SupportVisibility
import info.melromex.cabinet.CabinetServer
import info.melromex.host.Host
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The tab screens as a logged-in user sees them, driven through their semantics against the cabinet stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreensTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = CabinetServer.start()
    private lateinit var model: AppViewModel
    private val screens = mutableListOf<ActivityController<ComponentActivity>>()

    @Before
    fun setUp() {
        System.setProperty("melromex.cabinet", server.origin)
        Host.prepare(app)
        model = AppViewModel(app)
        model.login("demo@melromex.test", "melromex")
        assertTrue(Host.await(app) { model.state.value.let { it.loggedIn && !it.busy && it.imported != null } })
    }

    @After
    fun tearDown() {
        // Compose's main dispatcher lives on between tests: it must end with nothing posted, or
        // the looper reset strands it and later screens stop recomposing.
        screens.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        server.stop()
        System.clearProperty("melromex.cabinet")
    }

    private fun show(content: @Composable () -> Unit) {
        // Each screen gets its own activity; ended with the test, so no composition outlives it.
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().also(screens::add)
        screen.get().setContent { CompositionLocalProvider(LocalMotion provides "off") { content() } }
    }

    // Every window's Compose root (the page, and dialogs over it), newest last. Nothing draws
    // here, so each root is measured and laid out as a frame would before it is read.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull(::root).onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    // Shown text only: what a field holds is not what the screen says.
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun see(text: String) {
        if (!Host.await(app) { nodes().any { text in it.text() } || scroll() }) fail(text + " not in " + nodes().map { it.text() }.filter(String::isNotEmpty))
    }

    // Lists longer than the window scroll on toward what is awaited.
    private fun scroll() = false.also { nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!(0f, 200f) } }

    private fun tap(text: String) {
        see(text)
        val node = nodes().last { it.text() == text }
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    private fun type(value: String) {
        Host.await(app) { nodes().any { SemanticsActions.SetText in it.config } }
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        assertTrue(Host.await(app) { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == value } })
    }

    @Test
    fun supportTicketThreadTakesMessagesAndReadsTheAnswer() {
        show { SupportChat(model, {}) {} }
        see("Обращений пока нет")
        tap("Новое обращение")
        type("Не открывается сайт")
        tap("Отправить")
        // The desk's answer arrives in the thread; on screen, it is read and the ticket keeps notifications to itself.
        see("принято. Ответ придёт в этот чат.")
        assertTrue(SupportVisibility.visible && SupportVisibility.ticketId != null)
        type("Спасибо")
        tap("Отправить")
        see("Спасибо")
        assertTrue(Host.await(app) { runBlocking { model.refreshSupport() }; model.state.value.supportUnread == 0 })
    }

    @Test
    fun renamedDeviceShowsItsNewName() {
        val plan = model.state.value.activeSubscriptionId!!
        show { DevicesPanel(plan, model.state.collectAsState().value, model) {} }
        see("1 из 3")
        tap("Редактировать")
        type("Телевизор")
        tap("Сохранить")
        see("Телевизор")
    }

    @Test
    fun settingsShowTheAccountAndItsSubscription() {
        show {
            val state = model.state.collectAsState().value
            CompositionLocalProvider(LocalInlinePanel provides true) {
                SettingsScreen(state, model, {}, {}, {}, {}, account = { AccountPanel(state, model, {}, {}, {}) })
            }
        }
        see("500 ₽")
        see("MELROMEX Plus")
        tap("Избранные локации")
        tap("Германия")
        val germany = model.state.value.imported!!.profiles.first { "Германия" in it.name }.id
        assertTrue(Host.await(app) { germany in model.state.value.favorites })
        see("★ Избранное")
    }

    @Test
    fun exportedSettingsComeBackByImport() = runBlocking {
        model.advanced("accent", "arctic")
        Host.await(app) { model.state.value.personal.optString("accent") == "arctic" && !model.state.value.busy }
        val file = Uri.fromFile(File(app.filesDir, "settings.json"))
        exportSettingsTo(model, app, file)
        val exported = model.exportSettings()
        model.advanced("accent", "aurora")
        Host.await(app) { model.state.value.personal.optString("accent") == "aurora" && !model.state.value.busy }
        val incoming = mutableStateOf("")
        importSettingsFrom(model, app, file, incoming)
        model.importSettings(incoming.value) {}
        Host.await(app) { !model.state.value.busy }
        assertEquals("arctic", model.state.value.personal.optString("accent"))
        assertEquals(exported, model.exportSettings())
    }

    @Test
    fun trafficAndBonusesShowTheirData() {
        val account = model.repo.historyAccountId()!!
        UsageHistory.get(app).recordTraffic(account, "🇳🇱 Нидерланды", 3 * 1024 * 1024, 1024)
        UsageHistory.get(app).finish(account, SavedVpnSession("s1", null, "🇳🇱 Нидерланды", System.currentTimeMillis(), 600, 3 * 1024 * 1024, 1024))
        var sessions = 0
        show { TrafficDashboard(account) { sessions++ } }
        see("Нидерланды")
        see("3,0 МБ")
        tap("История сессий")
        assertEquals(1, sessions)
        show { BonusesScreen(model.state.collectAsState().value, model, {}, {}) }
        see("Подарок недели")
        tap("Вращать бесплатно")
        see("Ваш подарок:")
    }
}
