/*
 * Drives the book screen inside MainActivity on text books imported through the app container's
 * import service. It covers resume and scroll saving, chapters, bookmarks, typography, narration
 * from a tapped paragraph, listen mode, and the view models' highlight, rate and sleep timer.
 * import() builds a fixed two-chapter text, so para(ch, i) predicts every paragraph string and
 * offset() finds where that paragraph starts in the stored chapter, letting assertions compare
 * saved positions exactly. until() idles the main looper inside waitUntil, and exists, shown, tap
 * and openCover build on it, so every UI step first waits for its node. The engine's init is
 * completed by hand in ttsReady, and the third test withholds Done callbacks to freeze narration
 * on one paragraph.
 */
package cl.selsalin.audiobook.ui.book

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.DeviceHost
import cl.selsalin.audiobook.MainActivity
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.speech.SleepTimer
import cl.selsalin.audiobook.importer.ImportOutcome
import cl.selsalin.audiobook.ui.ChapterTextLoader
import cl.selsalin.audiobook.ui.RateFlow
import cl.selsalin.audiobook.ui.player.PlayerViewModel
import cl.selsalin.audiobook.ui.reader.BookMode
import cl.selsalin.audiobook.ui.reader.ReaderViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Book screen (jobs 8–15) from MainActivity with books imported through the app's container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class BookScreenTest {
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = (rule.activity.application as AudiobookApp).container
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Each paragraph is unique by chapter and index: para(1, 6) starts "Texto 2.6:". Its length,
     * well over 60 characters, matters for the bookmark label, which shows a 60-character prefix
     * plus an ellipsis.
     */
    private fun para(ch: Int, i: Int) = "Texto ${ch + 1}.$i: una frase larga de relleno para que el marcador la recorte y siga."

    /** Two chapters of 20 one-sentence paragraphs; the trailing newlines only make each file distinct. */
    private fun import(name: String): String = runBlocking {
        // Each chapter is a heading "Capítulo N" followed by 20 paragraphs, and chapters, headings
        // and paragraphs are all separated by blank lines.
        val text = (0..1).joinToString("\n\n") { ch -> "Capítulo ${ch + 1}\n\n" + (0 until 20).joinToString("\n\n") { para(ch, it) } }
        (c.importService.import((text + "\n".repeat(name.length)).byteInputStream(), "$name.txt", 1L) as ImportOutcome.Imported).bookId
    }

    /**
     * The search runs in the text the container returns for the stored chapter, so offsets match
     * what the importer kept rather than the raw input; it yields -1 if the paragraph is absent.
     */
    private fun offset(id: String, ch: Int, i: Int) = runBlocking { c.chapterText(c.books.chapters(id)[ch])!!.indexOf(para(ch, i)) }
    /**
     * waitUntil repeats the block for up to 5 s and then throws. Idling the looper on each pass
     * runs posted work such as delayed saves and narrator callbacks.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(5_000) { looper.idle(); cond() }
    private fun exists(text: String, substring: Boolean = false) =
        until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * assertIsDisplayed also fails for a node that exists but is scrolled out of view, so shown
     * checks that the reader actually brought the text on screen.
     */
    private fun shown(text: String, substring: Boolean = false) {
        exists(text, substring)
        rule.onNodeWithText(text, substring).assertIsDisplayed()
    }
    private fun tap(text: String) = exists(text).also { rule.onNodeWithText(text).performClick() }
    /**
     * onNodeWithText fails when more than one node matches, so the first match of a title that may
     * appear several times is clicked.
     */
    private fun openCover(title: String) = exists(title).also { rule.onAllNodesWithText(title)[0].performClick() }
    private fun openDrawer() = rule.onNodeWithContentDescription("Índice y marcadores").performClick()

    /** The TTS host part: a successful init once the app created the engine (DeviceHost.ttsReady
     *  would also idle the looper, letting the narration run before a test can hold it). */
    private fun ttsReady(): ShadowTextToSpeech {
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
    }
    /**
     * Registers an es-US voice on the shadow engine; the narrating tests call it before anything
     * creates the engine.
     */
    private fun addVoice() = ShadowTextToSpeech.addVoice(DeviceHost.voice("es-US"))

    @Test fun readModeResumesSavesScrollAndHasChaptersBookmarksAndTypography() {
        val id = import("Mi_libro")
        // Saving chapter 1 at paragraph 6's offset makes the book open there, so para(1, 6) must
        // be visible without any scrolling.
        runBlocking { c.progress.save(Position(id, 1, offset(id, 1, 6)), 2L) }
        openCover("Mi libro")
        shown(para(1, 6))
        // Scrolling saves the first paragraph shown, one second later.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(para(1, 6)))).performScrollToIndex(9)
        // The save is delayed by one second, so the paused clock is advanced by exactly that
        // before polling the progress store.
        looper.idleFor(Duration.ofSeconds(1))
        until { runBlocking { c.progress.get(id) }?.position == Position(id, 1, offset(id, 1, 9)) }

        openDrawer()
        tap("Capítulo 1")
        shown(para(0, 0))
        // Tapping a paragraph selects it, and the bookmark is then added at paragraph 2 of chapter
        // 1.
        tap(para(0, 2))
        tap("Agregar marcador")
        rule.onNodeWithContentDescription("Capítulo siguiente").performClick()
        shown(para(1, 0))
        openDrawer()
        tap("Marcadores (1)")
        // The bookmark row is found by the paragraph's first 60 characters followed by an
        // ellipsis; tapping it jumps back to chapter 1.
        tap(para(0, 2).take(60) + "…")
        shown(para(0, 2))
        openDrawer()
        // Deleting the only bookmark must empty both the drawer list and the stored bookmarks.
        rule.onNodeWithContentDescription("Borrar marcador").performClick()
        shown("Sin marcadores")
        assertEquals(0, runBlocking { c.bookmarks.observe(id).first() }.size)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } // closes the drawer

        tap("Aa")
        // Both sliders expose SetProgress; the labels checked after each action confirm that index
        // 0 sets font size and index 1 sets line height.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(22f) }
        exists("Tamaño de letra: 22")
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.8f) }
        exists("Interlineado: 1.8")
        val saved = runBlocking { c.readerSettings.settings.first() }
        assertEquals(22 to 1.8f, saved.fontSizeSp to saved.lineHeight)
        val layout = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(para(0, 2)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // The layout style must reflect both settings: 22 sp font and a 22 × 1.8 = 39.6 sp line
        // height.
        assertEquals(22.sp to (22 * 1.8f).sp, layout[0].layoutInput.style.let { it.fontSize to it.lineHeight })
    }

    @Test fun readFromHereNarratesThenListenModeOtherBookBannerAndSpeedChip() {
        addVoice()
        import("Sonando")
        import("Otro")
        openCover("Sonando")
        // Narration starts from paragraph 1 of chapter 1, so paragraph 0 is never spoken.
        tap(para(0, 1))
        tap("Leer desde aquí")
        val tts = ttsReady()
        // Every segment from the tapped paragraph to the end of the book, in order; the reader follows.
        until { c.narrator.state.value.finished }
        // distinct() drops a segment spoken more than once. The expected 39 texts are paragraphs 1
        // to 19 of chapter 1 and then all 20 of chapter 2, with no heading among them.
        assertEquals((1 until 20).map { para(0, it) } + (0 until 20).map { para(1, it) }, tts.spokenTextList.distinct())
        // The reader followed narration to the book's last paragraph.
        shown(para(1, 19))

        rule.onNodeWithContentDescription("Volver").performClick()
        openCover("Otro")
        // Opened from another book, the screen shows a banner naming the book that is playing.
        shown("Sonando: Sonando  ›")
        tap("Escuchar")
        // Listen mode for the unplayed book shows chapter 1 at 0 % and its remaining time.
        shown("Cap. 1 · 0 %")
        shown("quedan 3 min")
        // Tapping the banner switches to the playing book, which finished in chapter 2, and the
        // banner goes away while that book is shown.
        tap("Sonando: Sonando  ›")
        shown("Cap. 2 · ", substring = true)
        rule.onNodeWithText("Sonando: Sonando  ›").assertDoesNotExist()

        rule.onNodeWithContentDescription("Velocidad 1×").performClick()
        tap("2×")
        until { rule.onAllNodesWithContentDescription("Velocidad 2×").fetchSemanticsNodes().isNotEmpty() }
        // Picking 2× both relabels the chip and stores the rate in the narration settings.
        assertEquals(2f, runBlocking { c.narrationSettings.settings.first() }.rate)
    }

    /** Highlight and sleep countdown need the narration held on one paragraph and a clock moved on,
     *  so the view models are built as Navigation builds them. */
    @Test fun narrationHighlightsAndFollowsRemainingFollowsRateAndSleepTimerCountsDown() {
        addVoice()
        val id = import("Mi_libro")
        var shift = 0L
        // The reader gets the real clock, while the player's clock runs shift milliseconds ahead,
        // so the sleep countdown can be advanced without waiting.
        val reader = ReaderViewModel(
            id, c.books, c.progress, c.bookmarks, c.readerSettings, c.narrator, ChapterTextLoader(c),
            { System.currentTimeMillis() }, c.appScope, BookMode.LEER, RateFlow(c.narrationSettings.settings),
        )
        val player = PlayerViewModel(c.narrator, c.narrationSettings) { System.currentTimeMillis() + shift }
        until { reader.state.value.paragraphs.isNotEmpty() }
        reader.narrateFrom(3)
        val tts = ttsReady()
        // The engine goes on speaking the second paragraph: its Done is held back.
        val app = tts.utteranceProgressListener
        // The wrapper forwards Done only while fewer than two distinct texts have been spoken.
        // Paragraph 3's Done passes, paragraph 4's is dropped, and narration stays on paragraph 4,
        // as the highlight and scroll target then show; errors are ignored.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = app.onStart(utteranceId)
            override fun onDone(utteranceId: String) { if (tts.spokenTextList.distinct().size < 2) app.onDone(utteranceId) }
            @Deprecated("Deprecated in Java") override fun onError(utteranceId: String) = Unit
        })
        until { reader.state.value.run { narrating && narratedParagraph == 4 && scrollTo == 4 } }
        assertEquals(listOf(para(0, 3), para(0, 4)), tts.spokenTextList.distinct())

        // The rate is saved clamped to 3× and the remaining time follows it.
        assertEquals("quedan 3 min", reader.state.value.remaining)
        // A request for 9× is stored as 3×, and the 3 minutes remaining at 1× become 1 minute at
        // three times the speed.
        player.setRate(9f)
        until { reader.state.value.remaining == "quedan 1 min" }
        assertEquals(3f, player.state.value.settings.rate)

        player.setSleepTimer(SleepTimer.Minutes(15))
        until { player.state.value.sleepRemainingMin == 15 }
        // The timer starts at 15 minutes. Moving the player's clock 60 s ahead and idling one
        // second for its tick leaves 14, which sleepLabel formats as "⏱ 14 min".
        shift = 60_000
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("⏱ 14 min", sleepLabel(player.state.value))
    }
}
