package cl.selsalin.audiobook.core.segmentation

/**
 * Parte el texto de un capítulo (con `\n\n` entre párrafos) en segmentos leíbles.
 *
 * Reglas:
 * - Los párrafos son barreras duras (un segmento nunca cruza la línea en blanco).
 * - Oraciones consecutivas se agrupan mientras el grupo quepa en `maxChars`; los
 *   espacios internos se preservan en cada texto.
 * - Una oración que excede `maxChars` se parte por cláusula (`, ` `; `), si no por
 *   espacio; como último recurso, con un corte duro.
 * - Sin segmentos vacíos ni solapados.
 */
object Segmenter {

    /** @param maxChars tope de longitud por segmento (en caracteres). */
    fun segment(chapterText: String, maxChars: Int): List<Segment> {
        // A zero limit could never let any split advance.
        require(maxChars > 0) { "maxChars debe ser positivo" }
        val ranges = mutableListOf<IntRange>()
        var p = 0
        while (p < chapterText.length) {
            val paraEnd = chapterText.indexOf("\n\n", p).let { if (it < 0) chapterText.length else it }
            segmentParagraph(chapterText, p, paraEnd, maxChars, ranges)
            // Skips the blank line; paragraphs are split exactly as in Paragraphs.split.
            p = paraEnd + 2
        }
        // Ranges are half-open via until, so endOffset is last + 1; indices run across all
        // paragraphs of the chapter.
        return ranges.mapIndexed { i, r ->
            Segment(index = i, startOffset = r.first, endOffset = r.last + 1, text = chapterText.substring(r.first, r.last + 1))
        }
    }

    /** Índice del segmento que contiene [offset]; el último que empieza antes (o 0). */
    fun segmentAt(segments: List<Segment>, offset: Int): Int =
        segments.indexOfLast { it.startOffset <= offset }.coerceAtLeast(0)

    private fun segmentParagraph(text: String, from: Int, to: Int, max: Int, out: MutableList<IntRange>) {
        val sentences = sentences(text, from, to)
        var groupStart = -1
        var groupEnd = -1

        fun flush() {
            // groupStart of -1 means no open group; groupEnd is only meaningful while a group is
            // open.
            if (groupStart >= 0) out.add(groupStart until groupEnd)
            groupStart = -1
        }

        for ((ss, se) in sentences) {
            // The span includes the spaces between sentences: max 100, group starting at 0 and a
            // sentence ending at 95 are joined.
            if (groupStart >= 0 && se - groupStart <= max) {
                groupEnd = se
                continue
            }
            // A sentence that fits alone starts a new group after closing the previous one.
            if (se - ss <= max) {
                flush()
                groupStart = ss
                groupEnd = se
                continue
            }
            flush()
            var s = ss
            // cutPoint always returns more than s, so each pass emits a non-empty piece and the
            // loop ends.
            while (se - s > max) {
                val limit = s + max
                val cut = cutPoint(text, s, limit)
                out.add(s until trimEnd(text, s, cut))
                s = skipSpaces(text, cut, se)
            }
            // The tail that fits stays open, so following short sentences can join it.
            groupStart = s
            groupEnd = se
        }
        flush()
    }

    /** Oraciones de `[from, to)`, sin los espacios de los bordes. */
    private fun sentences(text: String, from: Int, to: Int): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        // Sentences never begin with whitespace.
        var start = skipSpaces(text, from, to)
        var i = start
        while (i < to) {
            val c = text[i]
            if (c in SENTENCE_END) {
                var j = i + 1
                // Closing quotes and brackets stay with their sentence: in «Hola.» the sentence
                // ends after ».
                while (j < to && text[j] in CLOSERS) j++
                // El fin cuenta solo al pie del párrafo o antes de un espacio: no parte
                // números como 2.500.
                if ((j == to || text[j].isWhitespace()) && !isAbbreviation(text, start, i)) {
                    out.add(start to j)
                    start = skipSpaces(text, j, to)
                    i = start
                    continue
                }
            }
            i++
        }
        // Trailing text without final punctuation is a sentence too; a whitespace-only tail is
        // dropped.
        val end = trimEnd(text, start, to)
        if (end > start) out.add(start to end)
        return out
    }

    /**
     * Una palabra que termina con "." y forma una ABREVIATURA conocida ("Sr.", "ej.").
     * Quita los caracteres iniciales no-letra (comillas, paréntesis) y compara la
     * palabra en minúsculas contra [ABBREVIATIONS].
     */
    private fun isAbbreviation(text: String, sentenceStart: Int, dot: Int): Boolean {
        if (text[dot] != '.') return false
        var w = dot
        // The walk stops at the sentence start, so the token never reaches into the previous
        // sentence.
        while (w > sentenceStart && !text[w - 1].isWhitespace()) w--
        val token = text.substring(w, dot + 1).dropWhile { !it.isLetter() }.lowercase()
        return token in ABBREVIATIONS
    }

    /**
     * Entries are lowercase and include the dot, matching the lowercased token.
     */
    private val ABBREVIATIONS = setOf(
        "sr.",
        "sra.",
        "srta.",
        "dr.",
        "dra.",
        "ud.",
        "uds.",
        "etc.",
        "p.",
        "ej.",
        "pág.",
        "núm.",
        "aprox.",
    )

    /**
     * Punto de corte hacia atrás desde [limit]: primero tras una coma o punto y coma
     * seguidos de espacio, luego en un espacio; si no hay ninguno, en [limit].
     * `start + 1` evita un segmento vacío.
     */
    private fun cutPoint(text: String, start: Int, limit: Int): Int {
        // The cut goes after the comma or semicolon, so the mark stays in the earlier piece.
        for (k in (limit - 1) downTo start + 1) {
            if ((text[k] == ',' || text[k] == ';') && k + 1 < text.length && text[k + 1].isWhitespace()) return k + 1
        }
        // Checking text[limit] is in range because the caller only cuts while limit < se.
        for (k in limit downTo start + 1) {
            if (text[k].isWhitespace()) return k
        }
        // Hard cut when the window has no break at all.
        return limit
    }

    private fun skipSpaces(text: String, from: Int, to: Int): Int {
        var i = from
        while (i < to && text[i].isWhitespace()) i++
        return i
    }

    private fun trimEnd(text: String, from: Int, to: Int): Int {
        var e = to
        while (e > from && text[e - 1].isWhitespace()) e--
        return e
    }

    /**
     * Colon and semicolon end sentences here, while cutPoint treats them as clause breaks.
     */
    private const val SENTENCE_END = ".?!…:;"
    private const val CLOSERS = "»\"”’')]"
}
