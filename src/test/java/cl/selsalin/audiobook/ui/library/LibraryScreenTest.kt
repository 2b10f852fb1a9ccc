/*
 * Tests the library screen in MainActivity: import through the system document picker,
 * accent-insensitive search and sorting, play, pause and skip on the continue-listening card,
 * long-press delete, and the missing Spanish voice warning. Books arrive in one of two ways.
 * answerPicker satisfies the picker by registering a content Uri's bytes with the shadow content
 * resolver and returning the Uri as the activity result. seed() calls the import service directly
 * with a chosen timestamp. epub() assembles a minimal EPUB in memory, optionally with the PNG from
 * png() as its cover. waitText polls the semantics tree for up to five seconds, and ttsReady
 * finishes the engine's init by hand.
 */
package cl.selsalin.audiobook.ui.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.DeviceHost
import cl.selsalin.audiobook.MainActivity
import cl.selsalin.audiobook.importer.ImportOutcome
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** La biblioteca desde MainActivity: importar, buscar/ordenar, card, borrar y aviso de voz. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<AudiobookApp>()

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * now goes to the import as its last argument; the search test gives 3, 2 and 1 to fix the
     * default order.
     */
    private fun seed(name: String, bytes: ByteArray, now: Long) =
        (runBlocking { app.container.importService.import(bytes.inputStream(), name, now) } as ImportOutcome.Imported).bookId

    /** Parte anfitriona del TTS: el motor que pidió la app termina de iniciar. */
    private fun ttsReady(): TextToSpeech {
        // Waits until the app has created an engine, then reports SUCCESS through the init
        // listener the shadow captured.
        rule.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /** Una portada PNG de 60×90 en un solo color. */
    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run { color = java.awt.Color.ORANGE; fillRect(0, 0, 60, 90) }
        // ImageIO encodes the image as PNG into out, and these bytes become the EPUB cover.
        ImageIO.write(image, "png", out)
    }.toByteArray()

    /**
     * Builds, in this order, an uncompressed mimetype entry, a container naming b.opf, the package
     * with title and creator, and one spine chapter. A cover adds both the cover meta for item img
     * and the tapa.png entry, while the manifest lists img in every case.
     */
    private fun epub(title: String, author: String, cover: ByteArray? = null): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val mime = "application/epub+zip".toByteArray()
            // A STORED entry needs its size and CRC set before writing, or ZipOutputStream throws
            // ZipException; the CRC comes from the same bytes that are written.
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            fun put(path: String, text: String) = zip.run { putNextEntry(ZipEntry(path)); write(text.toByteArray()) }
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="b.opf"/></rootfiles></container>""")
            put("b.opf", """<package xmlns:dc="http://purl.org/dc/elements/1.1/"><metadata><dc:title>$title</dc:title>""" +
                """<dc:creator>$author</dc:creator>${if (cover != null) """<meta name="cover" content="img"/>""" else ""}""" +
                """</metadata><manifest><item id="img" href="tapa.png"/><item id="c" href="c.xhtml" """ +
                """media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c"/></spine></package>""")
            // The chapter's only paragraph contains the title, so the text differs per book.
            put("c.xhtml", "<html><body><p>Había una vez $title.</p></body></html>")
            if (cover != null) zip.run { putNextEntry(ZipEntry("tapa.png")); write(cover) }
        }
        return out.toByteArray()
    }

    /** Contesta el selector de documentos con una Uri content:// que entrega [bytes]. */
    private fun answerPicker(name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://docs/$name")
        // The stream is registered for the Uri before the result is delivered, so the import
        // reading that Uri gets these bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        // Takes the request the app started and requires ACTION_OPEN_DOCUMENT limited to EPUB, PDF
        // and plain text, in that order.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals(listOf("application/epub+zip", "application/pdf", "text/plain"),
            request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Answers with RESULT_OK and the Uri as the result's data, as the system picker would.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // Gráficos nativos: la portada se decodifica de verdad, como en el dispositivo.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun emptyLibraryImportsTwoFilesThroughThePicker() {
        rule.onNodeWithText("Agregar tu primer libro").performClick()
        // The TXT import gets the name "uno", with no extension.
        answerPicker("uno", "Una historia corta.\n\nCon dos párrafos.".toByteArray())
        waitText("Libro importado.")
        rule.onNodeWithText("+ Importar").performClick()
        answerPicker("dos", epub("El faro", "Ana Ruiz", cover = png()))
        waitText("Ana Ruiz")
        // El EPUB muestra la imagen de su portada; el TXT, sin portada ni nombre visible, la generada con "original".
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Portada de El faro").fetchSemanticsNodes().isNotEmpty() }
        // Counted in the unmerged tree, each text node counts on its own: one "El faro" node and
        // two "original" nodes.
        assertEquals(1, rule.onAllNodesWithText("El faro", useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("original", useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test fun searchFoldsAccentsAndSortReorders() {
        seed("a.epub", epub("Zorro", "Carla Díaz"), 3)
        seed("b.epub", epub("Árbol", "Bruno Soto"), 2)
        seed("c.epub", epub("Mar", "Ana Ruiz"), 1)
        waitText("Zorro")
        fun order() = listOf("Zorro", "Árbol", "Mar").sortedBy { title ->
            rule.onAllNodesWithText(title).onFirst().fetchSemanticsNode().boundsInRoot.let { it.top * 1e4f + it.left }
        }
        // The default order follows the now values 3, 2, 1 from highest to lowest.
        assertEquals(listOf("Zorro", "Árbol", "Mar"), order())
        rule.onNodeWithText("Título").performClick()
        rule.waitForIdle()
        // By title, "Árbol" sorts before "Mar" and "Zorro", so the accented initial ranks as A.
        assertEquals(listOf("Árbol", "Mar", "Zorro"), order())
        rule.onNodeWithText("Autor").performClick()
        rule.waitForIdle()
        // By author, the names begin with A, B and C for Mar, Árbol and Zorro respectively.
        assertEquals(listOf("Mar", "Árbol", "Zorro"), order())
        // Upper-case "ARBOL" without an accent must keep "Árbol" and hide the other two, so the
        // search ignores case and accents.
        rule.onNode(hasSetTextAction()).performTextInput("ARBOL")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Zorro").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Mar").assertDoesNotExist()
        rule.onNodeWithText("Árbol").assertExists()
    }

    @Test fun continueCardStartsPausesResumesAndSkips() {
        val tts = ttsReady()
        // Sin listener el motor no termina los segmentos: la narración se queda sonando.
        tts.setOnUtteranceProgressListener(null)
        // Sixty sentences, each its own paragraph, make enough text for a remaining time of
        // minutes.
        val text = (1..60).joinToString("\n\n") { "Frase número $it de la prueba de lectura en voz alta." }
        val id = seed("Viaje.txt", text.toByteArray(), 1)
        // Marking the book listened places it on the continue card, labelled Reciente.
        runBlocking { app.container.books.markListened(id, 2) }
        waitText("Reciente · quedan", substring = true)
        rule.onNodeWithText("Seguir escuchando").assertExists()
        rule.onNodeWithContentDescription("Reproducir").performClick()
        waitText("Sonando · quedan 3 min")
        rule.onNodeWithContentDescription("Pausar").performClick()
        waitText("En pausa", substring = true)
        rule.onNodeWithContentDescription("Reproducir").performClick()
        waitText("Sonando", substring = true)
        rule.onNodeWithText("+1").performClick()
        // "+1" moves narration one segment on; the trailing space in "número 2 " matches sentence
        // 2 and not 20 to 29.
        rule.waitUntil(5_000) { shadowOf(tts).lastSpokenText.orEmpty().contains("número 2 ") }
    }

    @Test fun longPressDeleteConfirmRemovesBookAndFolder() {
        val id = seed("Borrar.txt", "Un libro que se va.".toByteArray(), 1)
        waitText("Borrar")
        // The long press opens the delete action, and "Eliminar" is clicked twice, once to choose
        // it and once to confirm.
        rule.onAllNodesWithText("Borrar").onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Eliminar").performClick()
        rule.onNodeWithText("Eliminar").performClick()
        // Success requires the book's folder in storage to be gone, not only its card.
        rule.waitUntil(5_000) { !app.container.storage.bookDir(id).exists() }
        waitText("Agregar tu primer libro")
    }

    @Test fun missingSpanishVoiceWarnsAndOpensTheInstaller() {
        ttsReady()
        // No Spanish voice has been added to the shadow engine in this test, so the warning shows.
        waitText("Falta la voz en español")
        rule.onNodeWithText("Descargar voz").performClick()
        // Drains every activity the app started, and the install action must be the last of them.
        val actions = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, actions.last())
        // Al volver de instalarla, la pantalla vuelve a consultar las voces.
        ShadowTextToSpeech.addVoice(DeviceHost.voice("es-US"))
        // Dropping to STARTED and returning to RESUMED runs the pause and resume callbacks, as
        // coming back from the installer would.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Falta la voz en español").fetchSemanticsNodes().isEmpty() }
    }
}
