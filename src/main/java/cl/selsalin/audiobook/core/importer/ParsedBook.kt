package cl.selsalin.audiobook.core.importer

/** Resultado de parsear un documento: libro → capítulos. */
class ParsedBook(
    val title: String?,
    val author: String?,
    val language: String?,
    val cover: ByteArray?,
    val chapters: List<ParsedChapter>,
)
