package cl.selsalin.audiobook.core.importer

/**
 * @param pdfStartPage primera página del capítulo en el PDF, si la hay.
 */
data class ParsedChapter(val title: String, val text: String, val pdfStartPage: Int? = null)
