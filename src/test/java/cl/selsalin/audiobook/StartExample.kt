package cl.selsalin.audiobook

import android.graphics.Bitmap
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start, as Android does it: the manifest's AudiobookApp, then MainActivity through its
 * lifecycle (Robolectric is the host). The host's part of the TTS engine is done here and no more:
 * the engine reports a successful init and offers one es-US voice. Prints the texts of the first
 * screen and saves a screenshot of it as target/start-screen.png.
 *
 * Not part of the plain test run: `mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        ShadowTextToSpeech.addVoice(Voice("es-us-x-sfb-local", Locale("es", "US"), 400, 200, false, emptySet()))
        shadowOf(Looper.getMainLooper()).idle()
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        rule.waitForIdle()

        println("== ${rule.activity.application.javaClass.simpleName} -> ${rule.activity.javaClass.simpleName}")
        rule.onAllNodes(isRoot().not()).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        }
        val png = File("target/start-screen.png")
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }
}
