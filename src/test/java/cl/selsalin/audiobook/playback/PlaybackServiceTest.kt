/*
 * Tests the media session over a book the narrator is already speaking, through a MediaController
 * bound to PlaybackService, and opening MainActivity with the abrir_sonando extra. Both tests
 * begin with narrating(). It writes two chapter files into the app's storage, inserts the book and
 * chapter rows, starts the narrator and completes the fake engine's init. It then detaches the
 * app's utterance listener so the first segment never finishes. until() is the shared wait: it
 * runs the main looper's queued work before each check, so callbacks posted by the narrator or the
 * session are handled first. The first test puts the listener back only after pause and play are
 * checked, so the book can run to its end.
 */
package cl.selsalin.audiobook.playback

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.DeviceHost
import cl.selsalin.audiobook.MainActivity
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Chapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The media session over a narrating book, bound to the manifest's PlaybackService ([DeviceHost]). */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AudiobookApp>()
    private val c = app.container
    private val id = "b1"

    /**
     * Polls for up to ten seconds. Each pass runs every task queued on the paused main looper and
     * then tests the condition. On timeout, check throws IllegalStateException("timeout"), and the
     * 5 ms sleep gives other threads time between passes.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timeout" }
            Thread.sleep(5)
        }
    }

    /** Starts a 2-chapter book on a slow engine: no utterance callbacks until the returned listener is set back. */
    private fun narrating(): Pair<TextToSpeech, UtteranceProgressListener> {
        // The first chapter holds two paragraphs that the narrator speaks as separate segments,
        // "Uno." and "Dos.", while the second chapter is the single segment "Tres.".
        val texts = listOf("Uno.\n\nDos.", "Tres.")
        runBlocking {
            // The chapter files are written before the rows are inserted, so every path the rows
            // name already exists when narration starts; mkdirs creates the book folder on the
            // first write.
            texts.forEachIndexed { i, t -> c.storage.file("$id/ch_$i.txt").apply { parentFile!!.mkdirs() }.writeText(t) }
            // Each chapter takes its title from the list by index and receives its text's length,
            // 10 characters for "Uno.\n\nDos." and 5 for "Tres.".
            c.books.insert(
                Book(id, "El faro", "Ana Paz", "es", BookFormat.TXT, "h", null, "$id/original.txt", 2, 1L, null),
                texts.mapIndexed { i, t -> Chapter(id, i, listOf("Alba", "Ocaso")[i], "$id/ch_$i.txt", t.length, null) },
            )
        }
        // Starting narration makes the app create a TextToSpeech instance, which the next wait
        // detects.
        c.narrator.start(id, 0, 0)
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reporting SUCCESS through the init listener captured by the shadow is what lets the
        // narrator begin speaking.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The app's listener is kept and then removed, so no Done arrives for "Uno." and narration
        // stays on it, still playing.
        val listener = shadowOf(tts).utteranceProgressListener
        tts.setOnUtteranceProgressListener(null)
        until { shadowOf(tts).spokenTextList == listOf("Uno.") }
        return tts to listener
    }

    @Test fun sessionShowsAndDrivesTheNarrator() {
        val (tts, listener) = narrating()
        // Building the controller binds to PlaybackService through its component name; the future
        // completes asynchronously once the connection is accepted.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until { future.isDone }
        val mc = future.get()
        // The session reports playing because the narrator was already speaking before the
        // controller connected, and its metadata carries the book's title and author.
        until { mc.isPlaying }
        assertEquals("El faro" to "Ana Paz", mc.mediaMetadata.title.toString() to mc.mediaMetadata.artist.toString())
        mc.pause()
        // Each wait needs the narrator's own state and the controller to agree, so the command has
        // gone through the session to the narrator and back.
        until { !c.narrator.state.value.playing && !mc.isPlaying }
        mc.play()
        until { c.narrator.state.value.playing && mc.isPlaying }
        // Next is one segment, not the next chapter; then the book runs to its end.
        tts.setOnUtteranceProgressListener(listener)
        mc.seekToNext()
        until { mc.playbackState == Player.STATE_ENDED }
        // The second "Uno." comes from play restarting the held segment; seekToNext then moves on
        // to "Dos.", and with the listener back each Done advances through "Tres." to the ended
        // state.
        assertEquals(listOf("Uno.", "Uno.", "Dos.", "Tres."), shadowOf(tts).spokenTextList)
        // Unbound, the service is destroyed and its session released.
        MediaController.releaseFuture(future)
        // Idling after the release lets the disconnect and the service teardown run before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // A phone-sized screen: on Robolectric's default 320x470 the cover leaves the texts no room.
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun abrirSonandoOpensThePlayingBookInEscuchar() {
        // Called only for its side effect: a book that is narrating when the activity opens.
        narrating()
        val intent = Intent(app, MainActivity::class.java).putExtra("abrir_sonando", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForIdle()
            // The extra makes the activity land on the Escuchar tab rather than the library.
            rule.onNodeWithText("Escuchar").assertIsSelected()
            // The listen pane: its title beside "chapter · author" (the cover repeats the title), once
            // the book's chapters are read.
            val pane = hasText("El faro") and hasAnySibling(hasText("Alba · Ana Paz"))
            // Polled because the pane is filled only after the book's chapters are loaded;
            // matching the sibling line tells the pane apart from the cover, which also shows the
            // title.
            until { rule.onAllNodes(pane).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
