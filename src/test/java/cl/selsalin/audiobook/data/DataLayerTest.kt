package cl.selsalin.audiobook.data

import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.settings.AppTheme
import cl.selsalin.audiobook.core.settings.ReaderSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<AudiobookApp>()
    private val c = app.container

    private fun book(id: String, hash: String = "h-$id") =
        Book(id, "T $id", null, "es", BookFormat.TXT, hash, null, "$id/original.txt", 2, 10L, null)

    private fun chapters(id: String) = listOf(1, 0).map { Chapter(id, it, "C$it", "$id/ch_$it.txt", 100, null) }

    @Test fun booksChaptersProgressAndBookmarksPersistAndDeleteTogether() = runBlocking {
        c.books.insert(book("a"), chapters("a"))
        c.books.insert(book("b"), chapters("b"))
        assertEquals(setOf("a", "b"), c.books.observeBooks().first().map { it.id }.toSet())
        assertEquals(listOf(0, 1), c.books.chapters("a").map { it.index })
        assertEquals("a", c.books.findByHash("h-a")?.id)
        c.books.markOpened("a", 20L)
        c.books.markListened("a", 30L)
        assertEquals(20L to 30L, c.books.get("a")!!.let { it.lastOpenedAt to it.lastListenedAt })

        // Latest position per book, whatever chapter it is in.
        c.progress.save(Position("a", 1, 50), 100L)
        c.progress.save(Position("a", 0, 70), 200L)
        c.progress.save(Position("b", 1, 5), 150L)
        assertEquals(Position("a", 0, 70), c.progress.get("a")?.position)
        assertEquals(setOf(Position("a", 0, 70), Position("b", 1, 5)), c.progress.observeAll().first().map { it.position }.toSet())

        val kept = c.bookmarks.add(Position("a", 0, 10), "uno", 1L)
        val gone = c.bookmarks.add(Position("a", 1, 20), "dos", 2L)
        c.bookmarks.softDelete(gone.id, 3L)
        assertEquals(listOf(kept), c.bookmarks.observe("a").first())

        c.books.delete("a")
        assertNull(c.books.get("a"))
        assertEquals(emptyList<Chapter>(), c.books.chapters("a"))
        assertNull(c.progress.get("a"))
        assertEquals(emptyList<Any>(), c.bookmarks.observe("a").first())
        assertEquals(listOf("b"), c.books.observeBooks().first().map { it.id })
    }

    @Test fun readerSettingsPersistAcrossANewStoreAndAreClamped() = runBlocking {
        suspend fun <T> withStore(block: suspend (DataStoreReaderSettings) -> T): T {
            val scope = CoroutineScope(Dispatchers.IO + Job())
            val store = DataStoreReaderSettings(
                PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("reader_test") },
            )
            return block(store).also { scope.coroutineContext[Job]!!.cancelAndJoin() }
        }
        withStore { it.update(ReaderSettings(fontSizeSp = 40, lineHeight = 1.73f, theme = AppTheme.DARK)) }
        assertEquals(ReaderSettings(28, 1.7f, AppTheme.DARK), withStore { it.settings.first() })
    }

    @Test fun versionOneDatabaseOpensThroughMigrationWithItsRows() = runBlocking {
        // The app's housekeeping thread reads the books at start; let it finish before closing.
        Thread.getAllStackTraces().keys.filter { it.name == "cleanup-books" }.forEach { it.join() }
        c.db.close()
        val file = app.getDatabasePath("audiobook.db")
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `books` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `language` TEXT, `format` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `coverPath` TEXT, `filePath` TEXT NOT NULL, `chapterCount` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `ChapterEntity` (`bookId` TEXT NOT NULL, `index` INTEGER NOT NULL, `title` TEXT NOT NULL, `textPath` TEXT NOT NULL, `charLength` INTEGER NOT NULL, `pdfStartPage` INTEGER, PRIMARY KEY(`bookId`, `index`))")
            db.execSQL("CREATE TABLE `ProgressEntity` (`bookId` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `charOffset` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`, `chapterIndex`))")
            db.execSQL("CREATE TABLE `BookmarkEntity` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `chapterIndex` INTEGER NOT NULL, `charOffset` INTEGER NOT NULL, `label` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("INSERT INTO books VALUES ('v1', 'Viejo', NULL, 'es', 'EPUB', 'hv1', NULL, 'v1/original.epub', 1, 5, NULL)")
            db.version = 1
        }
        val books = RoomBookRepository(AppDatabase.create(app))
        val old = books.get("v1")!!
        assertEquals("Viejo" to BookFormat.EPUB, old.title to old.format)
        assertNull(old.lastListenedAt)
        books.markListened("v1", 9L)
        assertEquals(9L, books.get("v1")!!.lastListenedAt)
    }
}
