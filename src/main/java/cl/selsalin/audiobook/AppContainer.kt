package cl.selsalin.audiobook

import android.content.Context

import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory

import cl.selsalin.audiobook.core.importer.TxtImporter
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.repository.BookRepository
import cl.selsalin.audiobook.core.repository.BookmarkRepository
import cl.selsalin.audiobook.core.repository.ProgressRepository
import cl.selsalin.audiobook.core.settings.NarrationSettingsStore
import cl.selsalin.audiobook.core.settings.ReaderSettingsStore
import cl.selsalin.audiobook.data.AppDatabase
import cl.selsalin.audiobook.data.DataStoreNarrationSettings
import cl.selsalin.audiobook.data.DataStoreReaderSettings
import cl.selsalin.audiobook.data.RoomBookRepository
import cl.selsalin.audiobook.data.RoomBookmarkRepository
import cl.selsalin.audiobook.data.RoomProgressRepository
import cl.selsalin.audiobook.importer.BookStorage
import cl.selsalin.audiobook.importer.EpubImporter
import cl.selsalin.audiobook.importer.ImportService
import cl.selsalin.audiobook.importer.PdfImporter
import cl.selsalin.audiobook.playback.Narrator
import cl.selsalin.audiobook.tts.AndroidSpeechEngine
import cl.selsalin.audiobook.tts.preferredTtsEngine
import cl.selsalin.audiobook.ui.settings.deleteAllBooks

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Composition root: owns the shared backend instances for the process. */
class AppContainer(context: Context) {
    /** App-scoped coroutine scope for process-lifetime work. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One database instance backs all three repositories below, so they share its connection and
     * data.
     */
    val db: AppDatabase = AppDatabase.create(context)
    val books: BookRepository = RoomBookRepository(db)
    val progress: ProgressRepository = RoomProgressRepository(db)
    val bookmarks: BookmarkRepository = RoomBookmarkRepository(db)
    val storage: BookStorage = BookStorage(File(context.filesDir, "books"))
    /**
     * DataStore allows one active instance per file in a process, so each settings file has a
     * single store created here and must not be opened again elsewhere.
     */
    val readerSettings: ReaderSettingsStore = DataStoreReaderSettings(
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("reader_settings") },
        ),
    )
    val importService: ImportService = ImportService(
        storage = storage,
        books = books,
        importers = mapOf(
            BookFormat.TXT to TxtImporter(),
            BookFormat.EPUB to EpubImporter(),
            BookFormat.PDF to PdfImporter(context),
        ),
    )

    val narrationSettings: NarrationSettingsStore = DataStoreNarrationSettings(
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("narration_settings") },
        ),
    )
    /**
     * Narrator gets its own main-thread scope rather than appScope. The engine and TTS engine
     * lambdas are called on demand, so each call builds a fresh value from the context.
     */
    val narrator: Narrator = Narrator(
        engineFactory = { AndroidSpeechEngine(context) },
        books = books,
        progress = progress,
        settings = narrationSettings,
        loadText = ::chapterText,
        clock = { System.currentTimeMillis() },
        scope = MainScope(),
        currentEngineId = { preferredTtsEngine(context) },
    )

    /** Chapter text lives on disk. Null if the file can't be read. */
    suspend fun chapterText(c: Chapter): String? = withContext(Dispatchers.IO) {
        // Any read failure, such as a missing file or an I/O error, becomes null instead of
        // throwing.
        runCatching { storage.file(c.textPath).readText() }.getOrNull()
    }

    /** Silences narration for a deleted book first, so playback never reopens it, then removes
     *  its data and files. */
    suspend fun deleteBook(id: String) {
        // Narration is silenced before the data goes away, so it cannot reload the book
        // mid-deletion.
        narrator.onBookDeleted(id)
        importService.delete(id)
    }

    /** Deletes all audiobook data. Stops narration first, snapshots every current book from the
     *  library flow, then hands the ids to deleteAllBooks. Runs on [appScope] and awaits the
     *  result, so the caller sees completion without owning the deletion work. */
    suspend fun deleteAllData(): Boolean = appScope.async {
        // Running inside appScope means cancelling the caller does not abort a half-done wipe.
        // await still passes the Boolean or any exception back to the caller.
        narrator.stop()
        // first() takes a one-time snapshot, so books added after this point are not deleted.
        val bookIds = books.observeBooks().first().map { it.id }
        deleteAllBooks(bookIds, ::deleteBook)
    }.await()
}
