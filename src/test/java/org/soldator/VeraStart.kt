package org.soldator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start example: Robolectric plays the device. Launches VeraActivity on a match state
 * (-Dmatch=FILE, default stubs/match.json), with the HUD factory named by -Dhud if any, saves the
 * screen to target/vera.png and prints the shown controls and the commands the game received.
 */
@RunWith(RobolectricTestRunner::class)
class VeraStart {
    @Test
    fun start() {
        val match = File(System.getProperty("match") ?: "stubs/match.json").readText()
        val activity = Host.launch(match, System.getProperty("hud")?.takeIf { it.isNotEmpty() }).get()
        repeat(30) { Host.idle(17) }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/vera.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shown = Host.views(activity.hud.view).filterIsInstance<TextView>()
            .filter { it.isShown && it.text.isNotEmpty() }.map { it.text }
        println("HUD ${activity.hud.javaClass.name}, shown controls: $shown")
        activity.game.commands.forEach { println("game received: $it") }
        println("screen saved to target/vera.png")
    }
}
