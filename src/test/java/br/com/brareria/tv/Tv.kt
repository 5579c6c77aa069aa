package br.com.brareria.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadow.api.Shadow
import portal.PortalStub

/** MainActivity as a TV shows it, against a running portal stand-in: read, press and type as a viewer would. */
class Tv(val portal: PortalStub, login: Boolean = false, token: String? = null) {
    /**
     * This init runs before the controller below is built, so the saved token is already in place
     * when MainActivity starts.
     */
    init {
        System.setProperty("brareria.api", portal.url + "/wp-json")
        // With the choreographer paused, frames come only from the looper idling in run().
        ShadowChoreographer.setPaused(true)
        // A station saved by an earlier run: the token of a login, or the one given.
        (if (login) portal.login() else token)?.let { prefs.edit().putString("station_token", it).commit() }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val prefs: SharedPreferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("brareria_tv_session", Context.MODE_PRIVATE)

    /** Moves the app's clock on by [ms], in small steps, giving the portal's answers real time to arrive. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun run(ms: Long) {
        // Integer steps of 100 ms, at least one: 250 ms gives two steps and 50 ms gives one.
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Robolectric runs no layout passes of its own: lay out what the frame composed.
            root()?.measureAndLayoutForTest()
            Thread.sleep(2)
        }
    }

    /** Runs the app until [text] shows. */
    fun await(text: String, ms: Long = 15_000) = until("\"$text\" shows", ms) { texts -> texts.any { text in it } }

    /** Runs the app until [done] holds for the screen's texts, or fails after [ms] of the app's clock and 10 s of real time. */
    fun until(what: String, ms: Long = 15_000, done: (List<String>) -> Boolean): Tv {
        // The test fails only once both the app's clock budget and the 10 s of real time are used
        // up.
        var left = ms
        val realEnd = System.currentTimeMillis() + 10_000
        while (!done(texts())) {
            check(left > 0 || System.currentTimeMillis() < realEnd) { "not $what; the screen holds ${texts()}" }
            run(100); Thread.sleep(10); left -= 100
        }
        return this
    }

    private fun root(): ViewRootForTest? {
        // Depth-first search of the view tree for the Compose root.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        // The unmerged tree keeps each Text as its own node, inside buttons too.
        root()?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * A node's texts and its editable text are joined with spaces, so a field shows its label and
     * its content.
     */
    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    /** Every text on the screen, in the order it is laid out. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    /** Presses the button that holds [text], once it shows. */
    fun click(text: String): Tv {
        // Only shown text counts, not what a field holds.
        val holds = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it } }
        until("a text \"$text\" shows") { nodes().any(holds) }
        var node: SemanticsNode? = nodes().first(holds)
        // Climbs from the text to the nearest ancestor that can be pressed, such as the Button
        // around it.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "nothing to press holds \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        run(100)
        return this
    }

    /** Types [text] into the focused text field (else the first one), after what it holds or in its place. */
    fun type(text: String, replace: Boolean = false): Tv {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        // Throws if the screen has no text field.
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.first()
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        // Appending uses the field's current text, so repeated calls build up the search.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(if (replace) text else current + text))
        run(100)
        return this
    }

    /** A press of the remote's [keyCode]: a D-pad device's, whose keys move focus out of text fields too. */
    fun key(keyCode: Int): Tv {
        // As the window does for a remote's keys: it leaves touch mode, and its content holds the focus they move.
        activity.window.decorView.viewRootImpl?.touchModeChanged(false)
        if (activity.currentFocus == null) root()?.view?.requestFocus()
        val remote = InputDevice.Builder().setId(1).setName("remote").setSources(InputDevice.SOURCE_DPAD).build()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // The event carries the remote's device id and the D-pad source, and its shadow is
            // given the device, so the app sees a D-pad key.
            val event = KeyEvent(now, now, action, keyCode, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            activity.dispatchKeyEvent(event)
        }
        run(100)
        return this
    }

    /** What the screen shows now, drawn for real. */
    fun screenshot(): Bitmap {
        val view = activity.window.decorView
        // Needs the native graphics mode set on TvTest, or the bitmap would hold no real pixels.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** The text of the QR code on the screen, or null while none shows. */
    fun qr(): String? = runCatching {
        val shot = screenshot()
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))
        // Any failure to draw or decode, such as no QR on screen, gives null through runCatching.
        QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()

    fun close() {
        // Takes the activity through pause, stop and destroy, then runs once so its dispose steps
        // happen.
        controller.pause().stop().destroy()
        run(100)
    }
}

/** Logs in as the stand-in's user and gives the station token that the portal returns. */
fun PortalStub.login(): String {
    System.setProperty("brareria.api", "$url/wp-json")
    return runBlocking { BrareriaApi().login("recepcao", "flores-2026") }
}

/** A test of the app on a TV-sized screen: the portal stand-in runs for each test, and the app it opens is closed after it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class TvTest {
    val portal = PortalStub().start()
    /**
     * Only the last Tv opened is closed after the test.
     */
    private var opened: Tv? = null

    fun open(login: Boolean = false, token: String? = null) = Tv(portal, login, token).also { opened = it }

    @After fun stop() {
        opened?.close()
        portal.stop()
    }
}
