/*
 * The Uri overload looks up the display name and opens a stream, then hands both to the stream
 * overload, which does all work on the IO dispatcher in a fresh temp directory. Early exits travel
 * as a private Abort carrying the final outcome, so the same catch and finally blocks handle them.
 * delete removes repository rows and stored files for one id.
 */
package cl.selsalin.audiobook.importer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import cl.selsalin.audiobook.core.importer.DocumentImporter
import cl.selsalin.audiobook.core.importer.FormatDetector
import cl.selsalin.audiobook.core.importer.ImportError
import cl.selsalin.audiobook.core.importer.ImportResult
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.repository.BookRepository

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Importación de un documento al almacén de la app: resuelve la URI, copia el contenido a un
 * temporal hasheando a la vez, deduplica por SHA-256, detecta el formato por contenido (no por
 * extensión) y el parser que le toca, parsea y persiste. Si falla la base se descarta el
 * directorio del libro, y SIEMPRE se borra el temporal, incluido al cancelar.
 */
class ImportService(
    private val storage: BookStorage,
    private val books: BookRepository,
    private val importers: Map<BookFormat, DocumentImporter>,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    // A missing name is passed on as null, while a null stream ends as Corrupt before any temp
    // directory exists.
    suspend fun `import`(context: Context, uri: Uri, now: Long): ImportOutcome {
        val resolver = context.contentResolver
        val displayName = withContext(Dispatchers.IO) {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }
        val input = withContext(Dispatchers.IO) { resolver.openInputStream(uri) }
            ?: return ImportOutcome.Failed(ImportError.Corrupt)
        return input.use { `import`(it, displayName, now) }
    }

    // Corta la importación con un resultado ya decidido; se captura abajo y no cuenta como error.
    @Suppress("ThrowingExceptionsWithoutMessageOrCause")
    private class Abort(val outcome: ImportOutcome) : Exception()

    // El stream de entrada se cierra siempre, aunque la copia falle.
    suspend fun `import`(input: InputStream, displayName: String?, now: Long): ImportOutcome =
        withContext(Dispatchers.IO) {
            /**
             * All files of the new book are built here first, so a failure before the final rename
             * leaves nothing in the book area.
             */
            val tmp = storage.newTempDir()
            try {
                // Solo el último segmento del nombre, para no salir del temporal; si queda
                // vacío, "." o "..", se usa "original".
                val safeName = displayName?.substringAfterLast('/')?.substringAfterLast('\\')
                    ?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "original"
                val source = File(tmp, safeName)
                val digest = MessageDigest.getInstance("SHA-256")
                input.use { raw ->
                    DigestInputStream(raw, digest).use { din ->
                        FileOutputStream(source).use { out -> din.copyTo(out) }
                    }
                }
                // Lowercase hex, two characters per byte, e.g. byte 0x0A becomes "0a", giving a
                // 64-character key from the 32-byte digest; it is complete only after the copy has
                // read the whole stream.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }

                // Deduplication comes before format detection, so a known file yields
                // AlreadyExists even if it would not parse.
                books.findByHash(hash)?.let { throw Abort(ImportOutcome.AlreadyExists(it.id)) }

                // The detector sees at most the first 8 KiB of the copy plus the display name.
                val format = FormatDetector.detect(readHeader(source), displayName)
                    ?: throw Abort(ImportOutcome.Failed(ImportError.UnsupportedFormat))
                val importer = importers[format]
                    ?: throw Abort(ImportOutcome.Failed(ImportError.UnsupportedFormat))

                val parsed = when (val result = importer.parse(source)) {
                    is ImportResult.Failure -> throw Abort(ImportOutcome.Failed(result.error))
                    is ImportResult.Success -> result.book
                }

                val id = newId()
                val ext = format.name.lowercase()
                // The stored name depends only on the format; a failed rename becomes Corrupt
                // through the generic catch.
                if (!source.renameTo(File(tmp, "original.$ext"))) {
                    throw IOException("rename original")
                }
                // Chapter files are numbered from 0 in list order, matching the index and path of
                // each Chapter row below.
                parsed.chapters.forEachIndexed { i, ch -> File(tmp, "ch_$i.txt").writeText(ch.text) }
                parsed.cover?.let { File(tmp, "cover.jpg").writeBytes(it) }
                val hasCover = parsed.cover != null

                val dir = storage.bookDir(id)
                // After this move tmp no longer names an existing path, so the finally block
                // cannot touch the book's files.
                if (!tmp.renameTo(dir)) throw IOException("rename dir")

                // Falls back to the display name without its last extension, e.g. "Novela.epub"
                // gives "Novela" and "README" stays "README"; blank values fall through to "Sin
                // título".
                val book = Book(
                    id = id,
                    title = parsed.title?.takeIf { it.isNotBlank() }
                        ?: displayName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
                        ?: "Sin título",
                    author = parsed.author,
                    language = parsed.language,
                    format = format,
                    contentHash = hash,
                    coverPath = if (hasCover) "$id/cover.jpg" else null,
                    filePath = "$id/original.$ext",
                    chapterCount = parsed.chapters.size,
                    importedAt = now,
                    lastOpenedAt = null,
                )
                val chapters = parsed.chapters.mapIndexed { i, ch ->
                    Chapter(id, i, ch.title, "$id/ch_$i.txt", ch.text.length, ch.pdfStartPage)
                }
                // NonCancellable lets the insert and its cleanup finish even if the caller is
                // cancelled; finally only removes tmp, so the moved book directory is deleted here
                // before rethrowing, which then maps to Corrupt.
                withContext(NonCancellable) {
                    try {
                        books.insert(book, chapters)
                    } catch (e: Exception) {
                        dir.deleteRecursively()
                        throw e
                    }
                }
                ImportOutcome.Imported(id)
            } catch (e: Abort) {
                e.outcome
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of becoming Corrupt in the next
                // catch.
                throw e
            } catch (_: Exception) {
                ImportOutcome.Failed(ImportError.Corrupt)
            } finally {
                tmp.deleteRecursively()
            }
        }

    /** Borra el libro completo: filas en la base y directorio de archivos. */
    suspend fun delete(bookId: String) {
        withContext(Dispatchers.IO) {
            // Rows are removed before files.
            books.delete(bookId)
            storage.delete(bookId)
        }
    }

    // read may return fewer bytes than asked, so the loop fills until 8 KiB or end of stream; a
    // 3000-byte file yields a 3000-byte array, an empty file an empty one.
    private fun readHeader(file: File): ByteArray =
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            var filled = 0
            while (filled < buffer.size) {
                val n = input.read(buffer, filled, buffer.size - filled)
                if (n < 0) break
                filled += n
            }
            buffer.copyOf(filled)
        }

}
