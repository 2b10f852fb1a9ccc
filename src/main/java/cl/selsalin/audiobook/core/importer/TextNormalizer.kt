/*
 * Turns raw extracted text into NFC paragraphs joined by one blank line. It first unifies line
 * endings, drops soft hyphens, collapses horizontal whitespace and rejoins words hyphenated across
 * lines. It then splits on blank lines and merges the remaining lines into paragraphs.
 */
package cl.selsalin.audiobook.core.importer

import java.text.Normalizer

/**
 * Normaliza texto extraído a párrafos separados por una línea en blanco.
 */
internal object TextNormalizer {

    private val sentenceEnd = Regex("""[.!?…]["'»”’)\]]*$""")
    /**
     * Joins "pala-\nbra" into "palabra"; if an uppercase letter follows the break, the hyphen is
     * kept.
     */
    private val hyphenBreak = Regex("""(?<=\p{L})- ?\n ?(?=\p{Ll})""")
    private val blankLines = Regex("""\n\s*\n""")

    fun normalize(raw: String): String {
        val nfc = Normalizer.normalize(raw, Normalizer.Form.NFC)
        val cleaned = nfc.replace("\r\n", "\n").replace('\r', '\n')
            .replace("\u00AD", "")
            .replace(Regex("""[^\S\n]+"""), " ")
        val text = cleaned.replace(hyphenBreak, "")

        val paragraphs = mutableListOf<String>()
        for (block in text.split(blankLines)) {
            val current = StringBuilder()
            for (line in block.split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
                if (current.isNotEmpty()) current.append(' ')
                current.append(line)
                // A line ending a sentence closes the paragraph early, so one blank-line block can
                // yield several paragraphs.
                if (sentenceEnd.containsMatchIn(line)) {
                    paragraphs.add(current.toString())
                    current.clear()
                }
            }
            if (current.isNotEmpty()) paragraphs.add(current.toString())
        }
        return paragraphs
            .map { it.replace(Regex("""\s+"""), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }
}
