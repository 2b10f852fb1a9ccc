/*
 * Converts between persistence entities and core model types. Progress and bookmark entities hold
 * a Position flattened into bookId, chapterIndex and charOffset.
 */
package cl.selsalin.audiobook.data

import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.BookFormat
import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.model.ReadingProgress

/**
 * BookFormat.valueOf throws IllegalArgumentException when the stored format string matches no
 * constant; Book.toEntity writes format.name, so a round trip keeps it valid.
 */
internal fun BookEntity.toModel() = Book(id, title, author, language, BookFormat.valueOf(format),
    contentHash, coverPath, filePath, chapterCount, importedAt, lastOpenedAt, lastListenedAt)

internal fun Book.toEntity() = BookEntity(id, title, author, language, format.name, contentHash,
    coverPath, filePath, chapterCount, importedAt, lastOpenedAt, lastListenedAt)

internal fun ProgressEntity.toModel() = ReadingProgress(
    Position(bookId, chapterIndex, charOffset), updatedAt)

internal fun ChapterEntity.toModel() = Chapter(bookId, index, title, textPath, charLength, pdfStartPage)

internal fun Chapter.toEntity() = ChapterEntity(bookId, index, title, textPath, charLength, pdfStartPage)

/**
 * The entity's bookId, chapterIndex and charOffset are regrouped into one Position.
 */
internal fun BookmarkEntity.toModel() = Bookmark(id,
    Position(bookId, chapterIndex, charOffset), label, createdAt, updatedAt, deletedAt)
