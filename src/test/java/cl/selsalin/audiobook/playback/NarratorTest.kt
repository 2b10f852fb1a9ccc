package cl.selsalin.audiobook.playback

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.DeviceHost
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.speech.NarrationError
import cl.selsalin.audiobook.core.speech.SleepTimer
import cl.selsalin.audiobook.tts.AndroidSpeechEngine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Narration through the container's Narrator (or one with a test clock) over Robolectric's TTS. */
@RunWith(RobolectricTestRunner::class)
class NarratorTest {
    private val app = ApplicationProvider.getApplicationContext<AudiobookApp>()
    private val c = app.container
    private val id = "b1"
    private val texts = listOf("Uno.\n\nDos.\n\nTres.", "Cuatro.\n\nCinco.")
    private val all = listOf("Uno.", "Dos.", "Tres.", "Cuatro.", "Cinco.")

    private fun book() = runBlocking {
        texts.forEachIndexed { i, t -> c.storage.file("$id/ch_$i.txt").apply { parentFile!!.mkdirs() }.writeText(t) }
        c.books.insert(
            Book(id, "Libro", "Autora", "es", BookFormat.TXT, "h", null, "$id/original.txt", 2, 1L, null),
            texts.mapIndexed { i, t -> Chapter(id, i, "Cap $i", "$id/ch_$i.txt", t.length, null) },
        )
    }

    /** Runs main-looper tasks one at a time (a runaway loop times out) until [cond]. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /** Host part: the next TTS instance created reports [status]. */
    private fun initTts(status: Int, after: TextToSpeech? = null): TextToSpeech {
        until { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it !== after } }
        return ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(status) }
    }

    private fun said(tts: TextToSpeech) = shadowOf(tts).spokenTextList

    private fun savedPosition() = runBlocking { c.progress.get(id) }?.position

    @Test fun narratesInOrderAcrossChaptersWithThePickedVoiceAndSavesThePosition() {
        listOf("es-US" to "es-us-x-b", "es-US" to "es-us-x-a", "de-DE" to "de-de-x-a").forEach { (tag, name) ->
            ShadowTextToSpeech.addVoice(DeviceHost.voice(tag, name))
        }
        ShadowTextToSpeech.addVoice(DeviceHost.voice("en-US", network = true))
        book()
        c.narrator.start(id, 0, 0)
        val tts = initTts(TextToSpeech.SUCCESS)
        until { c.narrator.state.value.finished }
        assertEquals(all, said(tts))
        assertFalse(c.narrator.state.value.playing)
        // No voice chosen: the lowest es-US id is saved and spoken with.
        assertEquals("es-us-x-a", runBlocking { c.narrationSettings.settings.first() }.voiceId)
        assertEquals("es-us-x-a", shadowOf(tts).currentVoice?.name)
        until { savedPosition() == Position(id, 1, 9) }
        // Offline voices only, the book's language (es) first.
        assertEquals(listOf("es-us-x-a", "es-us-x-b", "de-de-x-a"), runBlocking { c.narrator.voices() }.map { it.id })
    }

    @Test fun pausePlaySkipsAndRateChangeMoveAsAsked() {
        book()
        val n = c.narrator
        n.start(id, 0, 0)
        val tts = initTts(TextToSpeech.SUCCESS)
        // A slow engine: utterances get no callbacks until the listener is given back.
        val listener = shadowOf(tts).utteranceProgressListener
        tts.setOnUtteranceProgressListener(null)
        until { said(tts) == listOf("Uno.") }
        n.skipSegment(1)
        until { n.state.value.segment?.index == 1 }
        n.pause()
        until { !n.state.value.playing && savedPosition() == Position(id, 0, 6) }
        assertEquals(1, n.state.value.segment?.index)
        assertEquals(listOf("Uno.", "Dos."), said(tts))
        n.play()
        until { said(tts).size == 3 }
        assertEquals("Dos.", said(tts).last())
        n.skipSegment(-1)
        until { said(tts).size == 4 }
        assertEquals("Uno.", said(tts).last())
        n.skipChapter(1)
        until { said(tts).size == 5 && n.state.value.segment?.text == "Cuatro." }
        assertEquals(1, n.state.value.chapterIndex)
        // Rate 1.5 from the settings: the current segment is said again at that rate.
        runBlocking { c.narrationSettings.update(c.narrationSettings.settings.first().copy(rate = 1.5f)) }
        until { ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate") == 150 }
        assertEquals(listOf("Cuatro.", "Cuatro."), said(tts).takeLast(2))
        tts.setOnUtteranceProgressListener(listener)
        n.skipSegment(1)
        until { n.state.value.finished }
        assertEquals("Cinco.", said(tts).last())
    }

    @Test fun sleepTimersPauseAndEngineChangeKeepsThePosition() {
        var now = 1_000_000L
        var engineId = "a"
        val n = Narrator(
            engineFactory = { AndroidSpeechEngine(app) }, books = c.books, progress = c.progress,
            settings = c.narrationSettings, loadText = c::chapterText, clock = { now }, scope = MainScope(),
            currentEngineId = { engineId },
        )
        book()
        n.start(id, 0, 0)
        val tts = initTts(TextToSpeech.SUCCESS)
        until { n.state.value.finished }
        n.setSleepTimer(SleepTimer.Minutes(15))
        until { n.state.value.sleepEndsAt == now + 15 * 60_000L }
        // 14 minutes later the timer is not due: the whole book plays.
        now += 14 * 60_000L
        n.start(id, 0, 0)
        until { said(tts).size == 10 && n.state.value.finished }
        // At 15 minutes it pauses after the segment in course, on the next one, and goes off.
        now += 60_000L
        n.start(id, 0, 0)
        until { said(tts).size == 11 && n.state.value.let { !it.playing && it.chapterIndex == 0 && it.segment?.index == 1 } }
        n.state.value.let {
            assertEquals(SleepTimer.Off, it.sleep)
            assertNull(it.sleepEndsAt)
        }
        // End of chapter: the rest of chapter 1 plays, then it waits at chapter 2.
        n.setSleepTimer(SleepTimer.EndOfChapter)
        n.play()
        until { said(tts).size == 13 && n.state.value.chapterIndex == 1 && n.state.value.segment != null }
        assertEquals(listOf("Dos.", "Tres."), said(tts).takeLast(2))
        assertFalse(n.state.value.playing)
        assertEquals(SleepTimer.Off, n.state.value.sleep)
        // Another preferred engine while paused: a new engine goes on from the same segment.
        engineId = "b"
        n.play()
        val other = initTts(TextToSpeech.SUCCESS, after = tts)
        until { n.state.value.finished }
        assertTrue(shadowOf(tts).isShutdown)
        assertEquals(listOf("Cuatro.", "Cinco."), said(other))
    }

    @Test fun engineInitFailureAndRepeatedEngineErrorsStopWithTheirError() {
        book()
        val n = c.narrator
        n.start(id, 0, 0)
        // The voice pick's init fails, the engine is made again and its init fails too.
        val first = initTts(TextToSpeech.ERROR)
        val second = initTts(TextToSpeech.ERROR, after = first)
        until { n.state.value.error == NarrationError.EngineUnavailable }
        assertFalse(n.state.value.playing)
        // A new engine inits, then its service dies: every speak fails.
        n.start(id, 0, 0)
        initTts(TextToSpeech.SUCCESS, after = second).shutdown()
        until { n.state.value.error == NarrationError.TooManyErrors }
        assertFalse(n.state.value.playing)
        assertEquals(0 to 0, n.state.value.let { it.chapterIndex to it.segment?.index })
    }
}
