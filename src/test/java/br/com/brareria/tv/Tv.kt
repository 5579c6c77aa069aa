package br.com.brareria.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import portal.PortalStub

/** MainActivity as a TV shows it, against a running portal stand-in: read, press and type as a viewer would. */
class Tv(val portal: PortalStub) {
    init {
        System.setProperty("brareria.api", portal.url + "/wp-json")
        ShadowChoreographer.setPaused(true)
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** Moves the app's clock on by [ms], in small steps, giving the portal's answers real time to arrive. */
    fun run(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    /** Runs the app until [text] shows, or fails after [ms] of the app's clock. */
    fun await(text: String, ms: Long = 15_000): Tv {
        var left = ms
        while (texts().none { text in it }) {
            check(left > 0) { "\"$text\" did not show; the screen holds ${texts()}" }
            run(100); Thread.sleep(10); left -= 100
        }
        return this
    }

    private fun nodes(): List<SemanticsNode> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        find(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    /** Every text on the screen, in the order it is laid out. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    /** Presses the button that holds [text]. */
    fun click(text: String): Tv {
        var node: SemanticsNode? = nodes().first { text in it.text() }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "nothing to press holds \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        run(100)
        return this
    }

    /** Types [text] into the text field on the screen, after what it holds. */
    fun type(text: String): Tv {
        val field = nodes().first { SemanticsActions.SetText in it.config }
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(current + text))
        run(100)
        return this
    }

    /** A press of the remote's [keyCode]. */
    fun key(keyCode: Int): Tv {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        run(100)
        return this
    }

    /** What the screen shows now, drawn for real. */
    fun screenshot(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun close() {
        controller.pause().stop().destroy()
        run(100)
    }
}
