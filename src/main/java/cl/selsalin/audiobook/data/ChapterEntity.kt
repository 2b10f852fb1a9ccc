package cl.selsalin.audiobook.data

/**
 * pdfStartPage is nullable, so a chapter may have no PDF page.
 */
data class ChapterEntity(
    val bookId: String,
    val index: Int,
    val title: String,
    val textPath: String,
    val charLength: Int,
    val pdfStartPage: Int?,
)
