package cl.selsalin.audiobook

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, as Android does it: the manifest's AudiobookApp, then MainActivity through its
 * lifecycle (Robolectric is the host). The host's part of the device is done here and no more
 * ([DeviceHost]): the media session binds, the TTS engine reports a successful init and offers one
 * es-US voice. Prints the texts of the first
 * screen and saves a screenshot of it as target/start-screen.png.
 *
 * Not part of the plain test run: `mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        host.ttsReady(DeviceHost.voice("es-US"))
        rule.waitForIdle()

        println("== ${rule.activity.application.javaClass.simpleName} -> ${rule.activity.javaClass.simpleName}")
        rule.onAllNodes(isRoot().not()).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        }
        val png = File("target/start-screen.png")
        val screen = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { screen.draw(Canvas(shot)) }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }
}
