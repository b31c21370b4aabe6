package info.melromex.app.ui

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Reads and taps the app's Compose screens (dialogs and sheets included) through their semantics. */
object Screen {
    private val roots = mutableListOf<ViewRootForTest>()

    // Call before the activity starts: every Compose root made after this is tracked.
    fun track() {
        // Frames come only as the test advances the clock, at a display's pace; otherwise the
        // endless animations (snow, garland) would keep an idle looper busy for ever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // AndroidX keeps one view-model factory per process, bound to the first Application it saw;
        // each test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun idle(millis: Long = 200) = repeat((millis / 50).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    // A root waits for a draw to lay out what it composed, and drawing here is not reliable, so
    // each root is laid out as a frame would before it is read.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun shows(text: String) = texts().any { text in it }

    // Waits for work done on real threads (network, disk) to reach the screen.
    fun until(what: String, done: () -> Boolean) {
        repeat(300) { if (done()) return; idle(100); Thread.sleep(40) }
        error("Не дождались: $what; на экране ${texts()}")
    }

    // Types into the newest text field, as the keyboard would.
    fun type(value: String) {
        until("поле ввода") { nodes().any { SemanticsActions.SetText in it.config } }
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        until("текст «$value»") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == value } }
    }

    // Taps the nearest clickable node that holds or encloses the label.
    fun tap(label: String) {
        var node: SemanticsNode? = nodes().firstOrNull { n -> n.labels().any { label in it } } ?: error("Нет «$label» на экране: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
