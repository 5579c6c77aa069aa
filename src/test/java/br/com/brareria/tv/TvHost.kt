/*
 * Runs the app from standard input inside one Robolectric test: starts the portal stub, registers
 * fake media for its music links, then sends each input line to Tv as a key or typed text, or
 * calls run(100) when no line comes within 100 ms.
 */
package br.com.brareria.tv

import android.graphics.Bitmap
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import portal.PortalStub

/**
 * The start (README): the app as a TV runs it, with Robolectric as its host and the portal stand-in as its server.
 * Reads a remote from standard input: up, down, left, right, ok and back are keys, any other line is typed
 * into the focused field. Prints the screen's texts when they change and writes target/tv/step-N.png after each step.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvHost {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test fun run() {
        val portal = PortalStub().start()
        val memorials = portal.data.getJSONArray("memorials")
        // Only https links get media info. Each is given a 180000 ms duration and a 500 ms
        // preparation delay.
        for (i in 0 until memorials.length()) memorials.getJSONObject(i).optString("music_url").takeIf { it.startsWith("https://") }
            ?.let { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(180_000, 500)) }
        val tv = Tv(portal)
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(input::put); input.put("\u0000") }
        // The folder is wiped first so screenshots from an earlier run never mix with this one.
        val dir = File("target/tv").apply { deleteRecursively(); mkdirs() }
        var shown = emptyList<String>()
        var step = 0
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)
            if (line == "\u0000") break
            when {
                line == null -> tv.run(100)
                // Trimming makes " ok " a key. Any other line goes to type untrimmed.
                line.trim() in keys -> tv.key(keys.getValue(line.trim()))
                else -> tv.type(line)
            }
            val texts = tv.texts()
            if (texts != shown) { shown = texts; println("--- screen\n" + shown.joinToString("\n")) }
            // Only input lines make screenshots, not idle ticks, so the third command typed gives
            // step-3.png.
            if (line != null) File(dir, "step-${++step}.png").outputStream().use { tv.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        tv.close()
        portal.stop()
    }
}
