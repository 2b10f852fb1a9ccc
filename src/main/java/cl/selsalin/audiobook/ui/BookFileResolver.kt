package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.importer.BookStorage
import java.io.File

/**
 * Resuelve el archivo de un libro a través de `BookStorage.file`.
 */
internal class BookFileResolver(private val storage: BookStorage) : (@JvmSuppressWildcards String) -> File {
    /**
     * Returns storage.file(bookId) directly, without checking that the file exists on disk.
     */
    override operator fun invoke(bookId: String): File = storage.file(bookId)
}
