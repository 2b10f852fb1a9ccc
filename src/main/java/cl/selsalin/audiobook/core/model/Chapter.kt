/*
 * Chapter's text path, character length and optional PDF start page.
 */
package cl.selsalin.audiobook.core.model

data class Chapter(
    val bookId: String,
    val index: Int,
    val title: String,
    val textPath: String,
    val charLength: Int,
    val pdfStartPage: Int?,
)
