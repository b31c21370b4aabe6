/*
 * The start command's host (README, "Start"): runs MelromexApplication and MainActivity under
 * Robolectric, which is the app's host here, against the replacement cabinet server of
 * stubs/cabinet started beside it, and lets a person use the app by commands typed on standard
 * input. It does the host's part only: it turns the system while real time passes (Host.turn),
 * shows the screen (its texts after each step, a PNG on request) and hands the person's taps,
 * typing and back presses, the browser's page loads, the tile, the widget and the network to the app.
 */
package info.melromex.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import info.melromex.app.MainActivity
import info.melromex.app.R
import com.google.firebase.messaging.RemoteMessage
import info.melromex.app.platform.MelromexMessagingService
import info.melromex.app.platform.MelromexTile
import info.melromex.app.platform.MelromexWidget
import info.melromex.app.platform.QuickControls
import info.melromex.app.data.Repository
import info.melromex.cabinet.CabinetServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.setProperty("javax.net.ssl.trustStore", File("stubs/cabinet/trust.p12").absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "melromex")
        // The JDK's TLS tables are set up once per JVM: before Robolectric puts its Conscrypt
        // provider first, whose EC parameters lack the curves those tables list.
        SSLContext.getDefault().createSSLEngine()
        // «start.sh <origin>» (another run's server, as it printed it): this run is the person's second device there.
        val joined = args.getOrNull(0)?.takeIf { it.startsWith("http") }?.also { System.setProperty("melromex.joined", it) }
        val server = if (joined == null) CabinetServer.start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0) else null
        val origin = joined ?: server!!.origin
        for (name in listOf("melromex.cabinet", "melromex.updates", "melromex.downloads")) System.setProperty(name, origin)
        println("Сервер кабинета: $origin (почта: $origin/outbox)")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.err.println("run: ${result.runCount}, failed: ${result.failureCount}")
        server?.stop()
        Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(HostRunner::class)
@Config(shadows = [VpnSystem::class, TunnelDescriptor::class, TileSystem::class, ArchiveSigner::class], qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private var widget = 0
    private var browsed: String? = null
    // System screens that the app started for a result, by the command that answers them.
    private val asked = HashMap<String, Intent>()
    private var pushed = 0
    private val shown = HashSet<Int>()
    private val roots = mutableListOf<ViewRootForTest>()
    // The person is outside the app (launcher, browser, a system screen): the activity is stopped.
    private var away = false

    @Test
    fun run() {
        // A run that joined another's server is another phone (see Start.main).
        if (System.getProperty("melromex.joined") == null) Host.prepare(app) else Host.prepare(app, "a7c3e1f09b2d4e58")
        // What a person allows at the system's prompts: notifications and, for Wi-Fi protection, location.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        // The phone is locked by a PIN and has no fingerprint enrolled: the account lock asks for that PIN.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Until the person allows it, VpnService.prepare hands over the system's VPN consent dialog.
        ShadowVpnService.setPrepareResult(Intent().setClassName(VPN_DIALOGS, "$VPN_DIALOGS.ConfirmDialog"))
        // Frames come at a display's pace as the clock moves on; otherwise the endless animations
        // (snow, garland) would keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Apps that the phone has: split tunnelling lists the launcher's, and the VPN checks they are installed.
        for ((name, label) in listOf("org.example.browser" to "Браузер", "org.example.bank" to "Банк", "org.example.maps" to "Карты")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            val main = ComponentName(name, "$name.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MelromexWidget::class.java, R.layout.melromex_widget)
        activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val input = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(input::put); input.put("quit") }.apply { isDaemon = true }.start()
        println(HELP)
        settle(3_000)
        show()
        while (true) {
            val line = input.poll(50, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { turn(); continue }
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val done = runCatching { command(word, rest) }.getOrElse { println("! ${it.message}"); true }
            if (!done) break
            settle(if (word == "wait") 0 else 1_500)
            show()
        }
        activity.pause().stop().destroy()
    }

    /** Runs one command; false ends the session. */
    private fun command(word: String, rest: String): Boolean {
        // A command on the app's screen brings the app back to the front, as the person returns to it.
        if (word in listOf("tap", "type", "enter", "back", "scroll", "shot", "intent", "open")) front()
        when (word) {
            "quit", "exit" -> return false
            "home" -> leave()
            "open" -> Unit
            "tap" -> click(rest)
            "type" -> type(rest)
            "enter" -> editable(focusedOnly = true)?.config?.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke()
                ?: println("! нет поля ввода в фокусе")
            "back" -> back()
            "scroll" -> scroll(if (rest == "up") -1f else 1f)
            "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            "shot" -> shot(File(rest.ifEmpty { "screen.png" }))
            "mail" -> server("/outbox").takeLast(5).forEach { println("✉ ${it.optString("to")}: ${it.optString("subject")} · ${it.optString("text")}") }
            "browse" -> browse()
            "tile" -> Robolectric.buildService(MelromexTile::class.java).create().get().apply { onStartListening(); onClick() }
            "widget" -> widgetView().apply { if (rest == "tap") findViewById<View>(R.id.widget_root).performClick() }
            // Once allowed, prepare asks no more.
            "vpn" -> answer(word, rest != "no").also { if (rest != "no") ShadowVpnService.setPrepareResult(null) }
            "pin" -> answer(word, rest != "no")
            "file" -> answer(word, true, Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
            // The settings screen's switch: the app reads it on return, whatever the screen answers.
            "allow" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(rest != "no").also { answer(word, rest != "no") }
            "release" -> post("/release").also { println("[сервер] опубликована версия 2.4.27 (код 50)") }
            "network" -> Host.network(app, rest.substringBefore(' '), rest.substringAfter(' ', "").ifBlank { null })
            "later" -> later(rest)
            "push" -> push()
            "notification" -> openNotification(rest)
            "intent" -> activity.newIntent(shortcut(rest.substringBefore(' '), rest.substringAfter(' ', "")))
            "help" -> println(HELP)
            else -> println("! неизвестная команда: $word (help)")
        }
        return true
    }

    private fun turn() {
        Host.turn(app)
        // With no fingerprint enrolled, the system's biometric prompt answers at once that there is none.
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "Отпечатки пальцев не добавлены")
        }
        // Activities that the app starts: its own come back to MainActivity, the rest is a browser.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            if (intent.component?.className == MainActivity::class.java.name) { front(); activity.newIntent(intent); return@forEach }
            // Any other screen comes over the app, which is paused and stopped until the person returns.
            leave()
            if (intent.component?.packageName == VPN_DIALOGS) {
                asked["vpn"] = intent
                println("[система] Запрос на подключение: MELROMEX хочет настроить VPN-подключение  (vpn — OK, vpn no — Отмена)")
            }
            else if (intent.action == KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL) {
                asked["pin"] = intent
                println("[система] ${intent.getCharSequenceExtra("android.app.extra.DESCRIPTION")}: введите PIN-код телефона  (pin — ввести, pin no — Отмена)")
            }
            else if (intent.action in listOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT)) {
                asked["file"] = intent
                println("[система] Выбор файла: ${intent.getStringExtra(Intent.EXTRA_TITLE) ?: intent.type}  (file <путь> — выбрать)")
            }
            else if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                asked["allow"] = intent
                println("[система] Установка неизвестных приложений: разрешить для MELROMEX?  (allow — разрешить, allow no — назад без разрешения)")
            }
            else if (intent.action == Intent.ACTION_INSTALL_PACKAGE || intent.type == "application/vnd.android.package-archive") install(intent)
            else if (intent.dataString == null) println("[система] открыт экран ${intent.action}")
            else intent.dataString?.let { browsed = it; println("[браузер] $it  (browse — открыть страницу)") }
        }
    }

    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do { turn(); Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    // ------------------------------------------------------------------ the screen

    /** Compose roots on screen, the activity's first and dialogs and pop-ups after it, as they are stacked. */
    // Each root is laid out first, as the next frame would: what a tap finds beside a text is found by place.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(topmost: Boolean = false): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow && it.view.isShown }
        .let { if (topmost) it.takeLast(1) else it }.flatMap { root ->
        root.measureAndLayoutForTest()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        walk(root.semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ", transform = AnnotatedString::text),
        config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[✓]" else "[ ]" },
    ).joinToString(" ").trim()

    private fun show() {
        if (away) println("──────── приложение свёрнуто (open — вернуться)")
        else println("──────── экран")
        nodes().filter { !away && it.text().isNotEmpty() }.forEach { node ->
            val mark = when {
                node.config.getOrNull(SemanticsActions.SetText) != null -> "✎ "
                node.config.getOrNull(SemanticsActions.OnClick) != null -> "▸ "
                else -> "  "
            }
            println(mark + node.text().replace('\n', ' '))
        }
        app.getSystemService(NotificationManager::class.java).activeNotifications.filter { shown.add(it.id) }.forEach {
            println("[уведомление] ${it.notification.extras.getCharSequence("android.title")}: ${it.notification.extras.getCharSequence("android.text")}")
        }
    }

    private fun click(text: String) {
        val nodes = nodes().reversed()
        // «tap <text> #2»: the second line on the screen that shows just that text (two chips of one name).
        val nth = Regex("(.+) #(\\d+)").matchEntire(text)?.destructured?.let { (label, n) -> nodes.reversed().filter { it.text() == label }.getOrNull(n.toInt() - 1) }
        val target = nth ?: nodes.firstOrNull { it.text() == text } ?: nodes.firstOrNull { it.text().contains(text, ignoreCase = true) }
            ?: error("на экране нет «$text»")
        // The text itself or what encloses it; else the tappable thing beside it on its line (a switch by its label).
        fun tappable(node: SemanticsNode): List<SemanticsNode> =
            if (node.config.getOrNull(SemanticsActions.OnClick) != null) listOf(node) else node.children.flatMap(::tappable)
        // Unclipped: a line scrolled out of view still has its place.
        val line = target.positionInRoot.y.let { it..it + target.size.height }
        val clickable = generateSequence(target) { it.parent }.firstNotNullOfOrNull { ancestor ->
            ancestor.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null }
                ?: tappable(ancestor).firstOrNull { it.positionInRoot.y < line.endInclusive && it.positionInRoot.y + it.size.height > line.start }
        } ?: error("«$text» не нажимается")
        // A disabled control keeps its action in the semantics, but a phone does nothing on a tap.
        if (clickable.config.getOrNull(SemanticsProperties.Disabled) != null) error("«$text» недоступно")
        clickable.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun editable(focusedOnly: Boolean): SemanticsNode? {
        // Keys go to the topmost window: a dialog's fields, not those of the screen under it.
        val fields = nodes(topmost = true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        return fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.singleOrNull()?.takeUnless { focusedOnly }
    }

    private fun type(text: String) {
        val field = editable(focusedOnly = false) ?: error("выберите поле: tap <его подпись>")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun scroll(direction: Float) {
        val node = nodes().reversed().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: error("нечего прокручивать")
        node.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * node.size.height * 0.8f)
    }

    private fun back() {
        val top = roots.last { it.view.isAttachedToWindow && it.view.isShown }.view.rootView
        if (top == activity.get().window.decorView) activity.get().onBackPressedDispatcher.onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    private fun shot(file: File) {
        val root = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in roots.filter { it.view.isAttachedToWindow && it.view.isShown }.map { it.view.rootView }.distinct()) {
            // A dialog's window is centred over the activity, as the window manager places it.
            val x = if (view == root) 0f else (root.width - view.width) / 2f
            val y = if (view == root) 0f else (root.height - view.height) / 2f
            canvas.save(); canvas.translate(x, y); view.draw(canvas); canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("снимок экрана: ${file.absolutePath}")
    }

    // ------------------------------------------------------------------ outside the app

    /** The person leaves the app (for the launcher, the browser, a system screen): it is paused and stopped. */
    private fun leave() {
        if (!away) activity.pause().stop()
        away = true
    }

    /** The person returns to the app: it restarts and resumes, and refreshes what it refreshes then. */
    private fun front() {
        if (away) activity.restart().resume()
        away = false
    }

    /** The person's browser opens the last page the app asked for (a payment page is paid by opening it). */
    private fun browse() {
        val url = browsed ?: error("приложение не открывало ссылок")
        leave()
        val connection = URL(url).openConnection()
        val code = (connection as? HttpsURLConnection)?.responseCode
        println("[браузер] $url → ${code ?: "?"} ${connection.getInputStream().bufferedReader().readText().replace(Regex("<[^>]+>"), " ").trim().take(200)}")
    }

    /**
     * The system's screen that the app started answers the activity that asked: the VPN consent
     * (OK or Cancel), the PIN screen (the phone's PIN entered or cancelled), the document picker (a file),
     * the setting «install unknown apps» (allowed, or left with back).
     */
    private fun answer(command: String, ok: Boolean, data: Intent? = null) {
        val intent = asked.remove(command) ?: error("система ничего не спрашивала ($command)")
        // The system screen closes: the app restarts, takes the result, then resumes.
        val returning = away
        if (returning) activity.restart()
        shadowOf(activity.get()).receiveResult(intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        if (returning) activity.resume()
        away = false
    }

    /** The system's installer opens the archive that the app hands to it (read through its content URI) and offers to install it. */
    private fun install(intent: Intent) {
        val copy = File.createTempFile("install", ".apk").apply { deleteOnExit() }
        app.contentResolver.openInputStream(intent.data!!)!!.use { input -> copy.outputStream().use(input::copyTo) }
        val archive = app.packageManager.getPackageArchiveInfo(copy.path, 0)
        println("[система] Установщик пакетов: ${intent.data?.lastPathSegment} — " +
            (archive?.let { "${it.packageName} ${it.versionName} (код ${it.longVersionCode}): установить обновление?" } ?: "не удалось прочитать пакет"))
    }

    /**
     * Time passes on the device, as after a phone was left alone: its uptime moves on at once, and
     * what fell due meanwhile runs once: the app's timers, the screen's next frame and WorkManager's
     * due work.
     */
    private fun later(span: String) {
        val amount = span.dropLast(1).toLongOrNull() ?: error("later <число>m|h|d")
        val minutes = amount * (mapOf('m' to 1L, 'h' to 60L, 'd' to 1440L)[span.last()] ?: error("later <число>m|h|d"))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
        // The cabinet's clock moves on by the same span: subscriptions end, daily visits add up.
        post("/later", JSONObject().put("seconds", minutes * 60))
        // Robolectric moves only the uptime; WorkManager times its work by the wall clock, which stays
        // the host's. So its scheduled work is moved back by the span, and its in-process scheduler
        // takes what is due, as the system's job scheduler (never run here) would hand it over. Its
        // database is read off the main thread.
        val work = WorkManagerImpl.getInstance(app)
        thread {
            val dao = work.workDatabase.workSpecDao()
            val specs = dao.getScheduledWork().onEach { dao.setLastEnqueueTime(it.id, it.lastEnqueueTime - minutes * 60_000) }
                .mapNotNull { dao.getWorkSpec(it.id) }.toTypedArray()
            work.schedulers.filterIsInstance<GreedyScheduler>().forEach { it.schedule(*specs) }
        }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Google's messaging hands the app the push messages that the cabinet sent since the last time. */
    private fun push() {
        val sent = server("/pushes").drop(pushed)
        pushed += sent.size
        if (sent.isEmpty()) println("[push] новых сообщений нет")
        for (message in sent) {
            println("[push] ${message.optString("category")}: ${message.optString("text")}")
            Robolectric.buildService(MelromexMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("melromex@fcm.googleapis.com").setData(message.keys().asSequence().associateWith(message::getString)).build(),
            )
        }
    }

    /** What the cabinet keeps outside its API, read as anyone on this machine can (letters, push messages). */
    private fun server(path: String): List<JSONObject> =
        JSONArray(URL(System.getProperty("melromex.cabinet") + path).readText()).let { all -> List(all.length(), all::getJSONObject) }

    /** What happens to the cabinet outside its API: time passes, a release comes out. */
    private fun post(path: String, body: JSONObject = JSONObject()) = (URL(System.getProperty("melromex.cabinet") + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        check(responseCode == 200) { "сервер ответил $responseCode" }
    }

    /** A tap on a notification in the shade: its intent is sent, and an auto-cancelling one goes. */
    private fun openNotification(text: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        val found = manager.activeNotifications.lastOrNull { shown ->
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { shown.notification.extras.getCharSequence(it)?.contains(text, true) == true }
        } ?: error("нет уведомления «$text»")
        found.notification.contentIntent.send()
        if (found.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(found.tag, found.id)
    }

    /** A launcher shortcut that the app pinned, so it bears the app's mark; a location one names its server. */
    private fun shortcut(action: String, server: String) = QuickControls.authorize(app, Intent(action).setClass(app, MainActivity::class.java).apply {
        if (server.isNotEmpty()) putExtra("profile_id", Repository(app).imported()?.profiles?.firstOrNull { server in it.name }?.id ?: error("нет сервера «$server»"))
    })

    private fun widgetView(): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).also { view ->
        println("[виджет] " + listOf(R.id.widget_status, R.id.widget_server).joinToString(" · ") { view.findViewById<TextView>(it).text })
    }

    private companion object {
        const val VPN_DIALOGS = "com.android.vpndialogs"
        const val HELP = """Команды: tap <текст> [#N] · type <текст> (в поле в фокусе) · enter · back · scroll [up] · wait <сек> ·
shot [файл.png] · mail (письма сервера: коды и токены) · browse (открыть ссылку из приложения) ·
vpn [no] (ответ на запрос VPN) · pin [no] (PIN-код телефона для системы) · file <путь> (выбор файла) · network wifi <SSID>|mobile|none · later <N>m|h|d (прошло время) ·
release (сервер публикует версию 2.4.27) · allow [no] (разрешить установку неизвестных приложений) ·
push (доставить push-сообщения кабинета) · notification <текст> (нажать уведомление) ·
tile (плитка быстрых настроек) · widget [tap] · intent <действие> [сервер] (ярлык приложения) ·
home (выйти на рабочий стол) · open (вернуться в приложение) · help · quit"""
    }
}
