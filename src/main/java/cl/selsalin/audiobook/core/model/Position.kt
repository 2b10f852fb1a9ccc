/*
 * Location in a book as chapter index plus character offset.
 */
package cl.selsalin.audiobook.core.model

data class Position(
    val bookId: String,
    val chapterIndex: Int,
    val charOffset: Int,
)
