package cl.selsalin.audiobook.core.reader

/**
 * Párrafos para la vista del lector: los del texto (delimitados por línea en blanco)
 * convertidos en bloques, con dos ajustes:
 *
 * 1. **Párrafos demasiado largos se parten** por el fin de oración más tardío bajo el
 *    tope [MAX_DISPLAY]. Un párrafo de corrido sin puntuación se parte por espacio o,
 *    último recurso, se corta en seco.
 * 2. Los offsets siguen siendo OFFSETS DEL CAPÍTULO: cada bloque lleva su `startOffset` real.
 */
object Paragraphs {
    const val MAX_DISPLAY = 2000

    /** Topes de oración; gana el fin MÁS TARDÍO. */
    private val sentenceEnds = listOf(". ", "? ", "! ", "… ")

    fun split(chapterText: String): List<Paragraph> {
        val paragraphs = mutableListOf<Paragraph>()
        var cursor = 0
        while (cursor < chapterText.length) {
            // With no further blank line the paragraph runs to the end of the chapter.
            val end = chapterText.indexOf("\n\n", cursor).let { if (it < 0) chapterText.length else it }
            addPieces(chapterText, cursor, end, paragraphs)
            // Skips the two newlines; a third newline stays at the start of the next paragraph's
            // text.
            cursor = end + 2
        }
        return paragraphs
    }

    /**
     * Agrega el rango [`from`, `to`) como uno o varios párrafos de ≤ [MAX_DISPLAY]
     * caracteres, partiendo por el fin de oración más tardío; los offsets son los del
     * texto del capítulo.
     */
    private fun addPieces(text: String, from: Int, to: Int, out: MutableList<Paragraph>) {
        var cursor = from
        while (cursor < to) {
            if (to - cursor <= MAX_DISPLAY) {
                // The index is the running output size, so pieces of one split paragraph get
                // consecutive indices.
                out.add(Paragraph(out.size, cursor, text.substring(cursor, to)))
                return
            }
            val limit = cursor + MAX_DISPLAY
            val window = text.substring(cursor, limit)
            // Yields -1 when no sentence end is found; a match at position 0 is ignored so no
            // piece is empty.
            var cut = sentenceEnds.maxOf { window.lastIndexOf(it) }
            val (breakAt, next) = when {
                // The piece keeps the punctuation mark, and the following space belongs to neither
                // piece.
                cut > 0 -> cursor + cut + 1 to cursor + cut + 2 // Incluye el punto y salta el espacio
                window.lastIndexOf(' ') > 0 -> {
                    val space = window.lastIndexOf(' ')
                    // The space itself is dropped, so both pieces keep exact chapter offsets.
                    cursor + space to cursor + space + 1
                }
                else -> limit to limit // Palabra monstruosa sin espacios: corte en seco
            }
            cut = breakAt
            out.add(Paragraph(out.size, cursor, text.substring(cursor, cut)))
            cursor = next
        }
    }

    /** El párrafo que cubre [offset]. Párrafos ordenados por inicio. */
    fun indexAt(paragraphs: List<Paragraph>, offset: Int): Int =
        paragraphs.indexOfLast { it.startOffset <= offset }.coerceAtLeast(0)
}
