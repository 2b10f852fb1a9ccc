/*
 * Robolectric UI tests for the settings screen, driven through the real MainActivity and the app's
 * shared container. DeviceHost supplies the device side, including TTS voices that arrive only
 * after settings opens. Each test reaches settings from the library, acts on the screen, then
 * checks both the UI and the stored state (narration settings, storage, books). The deleteAllBooks
 * test alone skips the UI and calls the function directly.
 */
package cl.selsalin.audiobook.ui.settings

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.DeviceHost
import cl.selsalin.audiobook.MainActivity
import cl.selsalin.audiobook.importer.ImportOutcome
import cl.selsalin.audiobook.ui.help.HELP_SECTIONS
import cl.selsalin.audiobook.ui.theme.Andalibro
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Order 0 makes the host the outer rule, so its device setup is in place before the activity
     * launches.
     */
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: it reads the activity on every use, and after a recreate it
     * still reaches the same application container.
     */
    private val c get() = (rule.activity.application as AudiobookApp).container

    /** Library -> settings; the host's part of TTS: two offline voices, one online, init OK. */
    private fun openSettings() {
        rule.onNodeWithContentDescription("Ajustes").performClick()
        host.ttsReady(DeviceHost.voice("es-US"), DeviceHost.voice("pt-BR"), DeviceHost.voice("es-ES", network = true))
        // Waits for a voice label, since the voice list only fills in after the TTS init reported
        // just above.
        rule.waitUntil(5000) { rule.onAllNodesWithText("(es-US)", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Throws a ClassCastException if the theme ever sets a window background that is not a plain
     * ColorDrawable.
     */
    private fun background() = (rule.activity.window.decorView.background as ColorDrawable).color

    @Test fun voiceRateAndThemeAreSavedAndDarkSurvivesARestart() {
        openSettings()
        // The network voice es-ES must not be offered; only the two offline voices are listed.
        rule.onNodeWithText("(es-ES)", substring = true).assertDoesNotExist()
        rule.onNodeWithText("(pt-BR)", substring = true).performClick()
        // Waits on the screen, which shows what the store saved: a fresh read polled during the store's
        // first write can meet DataStore 1.1.1's file-creation race.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("(pt-BR)", substring = true) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("pt-BR-local", runBlocking { c.narrationSettings.settings.first() }.voiceId)
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.23f) }
        // The slider is set to 1.23 but the store must end up holding 1.25, so the value is
        // snapped before it is saved.
        rule.waitUntil(5000) { runBlocking { c.narrationSettings.settings.first() }.rate == 1.25f }

        // Dark, then light, then dark again checks that the background changes both ways and
        // leaves dark as the saved theme.
        rule.onNodeWithText("Oscuro").performScrollTo().performClick()
        rule.waitUntil(5000) { background() == Andalibro.Petroleo.toArgb() }
        rule.onNodeWithText("Claro").performClick()
        rule.waitUntil(5000) { background() == Andalibro.FondoClaro.toArgb() }
        rule.onNodeWithText("Oscuro").performClick()
        rule.waitUntil(5000) { background() == Andalibro.Petroleo.toArgb() }
        // A new activity starts light until it reads the saved theme.
        rule.activityRule.scenario.recreate()
        // Passes only once the recreated activity has loaded the dark choice from storage.
        rule.waitUntil(5000) { background() == Andalibro.Petroleo.toArgb() }
    }

    @Test fun storageShowsTheBooksAndDeleteAllConfirmedEmptiesTheLibrary() {
        val out = runBlocking { c.importService.import("Capítulo 1\n\nHabía una vez.".byteInputStream(), "a.txt", 1L) }
        assertTrue(out is ImportOutcome.Imported)
        openSettings()
        val used = c.storage.usedBytes()
        assertTrue(used > 0)
        // Uses the screen's own formatBytes, so the check holds whatever units or rounding it
        // applies.
        rule.onNodeWithText("Espacio usado: ${formatBytes(used)}").assertExists()

        rule.onNodeWithText("Borrar todos los datos").performScrollTo().performClick()
        // Cancelling the confirmation must leave the single imported book in place.
        rule.onNodeWithText("Cancelar").performClick()
        assertEquals(1, runBlocking { c.books.observeBooks().first() }.size)
        rule.onNodeWithText("Borrar todos los datos").performClick()
        rule.onNodeWithText("Borrar").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Se borraron todos los datos.").fetchSemanticsNodes().isNotEmpty() }
        // A confirmed delete must remove every stored byte, not only the book rows.
        assertEquals(0L, c.storage.usedBytes())
        rule.onNodeWithText("Espacio usado: 0 B").assertExists()
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.onNodeWithText("Agregar tu primer libro").assertIsDisplayed()
    }

    @Test fun deleteAllGoesOnPastAFailureAndRethrowsCancellation() = runBlocking {
        val done = mutableListOf<String>()
        // A failure on "b" makes the result false, but "c" is still processed after it.
        assertFalse(deleteAllBooks(listOf("a", "b", "c")) { if (it == "b") error("disco") else done += it })
        assertEquals(listOf("a", "c"), done)
        // Cancellation is rethrown rather than counted as an ordinary failure.
        assertTrue(runCatching { deleteAllBooks(listOf("a")) { throw CancellationException() } }.exceptionOrNull() is CancellationException)
    }

    @Test fun helpOpensAndBackReturnsAndTheVoiceSettingsOpen() {
        openSettings()
        rule.onNodeWithText("Abrir ajustes de voz").performScrollTo().performClick()
        // Robolectric records the started intent instead of opening the system TTS settings.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Ayuda").performScrollTo().performClick()
        HELP_SECTIONS.forEach { rule.onNodeWithText(it.title).assertExists() }
        rule.onNodeWithContentDescription("Volver").performClick()
        // Back from help returns to settings, whose title is "Ajustes".
        rule.onNodeWithText("Ajustes").assertIsDisplayed()
    }
}
