/*
 * Imports plain-text books. parse reads the bytes, decode picks strict UTF-8 or falls back to
 * windows-1252, and splitChapters cuts the text at heading lines. Without headings, the normalized
 * text is packed into numbered parts. An empty result becomes an Empty failure.
 */
package cl.selsalin.audiobook.core.importer

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Importador TXT. Decodifica UTF-8 estricto y cae a Windows-1252. Detecta
 * capítulos por líneas de encabezado.
 */
internal class TxtImporter : DocumentImporter {

    @Throws(IOException::class)
    override fun parse(file: File): ImportResult {
        val raw = file.readBytes()
        val text = decode(raw)
        val chapters = splitChapters(text)
        // Reached when the file is blank or holds only headings with empty bodies.
        if (chapters.isEmpty()) return ImportResult.Failure(ImportError.Empty)
        // For example, "mi_libro-uno.txt" gives "mi libro uno".
        val title = file.nameWithoutExtension.replace('_', ' ').replace('-', ' ').trim()
        return ImportResult.Success(
            ParsedBook(title.ifEmpty { null }, null, null, null, chapters),
        )
    }

    internal fun decode(bytes: ByteArray): String {
        val utf8 = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            // The String constructor replaces undecodable bytes instead of throwing, so this
            // fallback always returns text.
            String(bytes, Charset.forName("windows-1252"))
        }
        // The BOM is stripped whichever decoder produced the text.
        return utf8.removePrefix("\uFEFF")
    }

    internal fun splitChapters(text: String): List<ParsedChapter> {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val sections = mutableListOf<Pair<String, StringBuilder>>()
        var currentTitle = "Inicio"
        var current = StringBuilder()
        var sawChapter = false

        for (line in lines) {
            val trimmed = line.trim()
            // The length cap stops long prose lines such as "Capítulo 3 empezó..." from being read
            // as headings.
            if (trimmed.length <= MAX_HEADING && heading.matches(trimmed)) {
                // Text before the first heading is filed under "Inicio" and dropped later if it
                // normalizes to empty.
                sections.add(currentTitle to current)
                currentTitle = trimmed
                current = StringBuilder()
                sawChapter = true
            } else {
                current.append(line).append('\n')
            }
        }
        sections.add(currentTitle to current)

        if (!sawChapter) return chunk(TextNormalizer.normalize(text))
        return sections
            .map { (title, body) -> ParsedChapter(title, TextNormalizer.normalize(body.toString())) }
            .filter { it.text.isNotEmpty() }
    }

    /** TXT sin capítulos: parte en bloques de hasta CHUNK caracteres por límite de párrafo. */
    private fun chunk(text: String): List<ParsedChapter> {
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        val buf = StringBuilder()
        for (p in text.split("\n\n")) {
            // Adding 2 counts the separator, so 19,990 + 10 + 2 = 20,002 flushes the buffer. A
            // single paragraph longer than CHUNK still becomes one part.
            if (buf.isNotEmpty() && buf.length + p.length + 2 > CHUNK) {
                out.add(buf.toString()); buf.clear()
            }
            if (buf.isNotEmpty()) buf.append("\n\n")
            buf.append(p)
        }
        if (buf.isNotEmpty()) out.add(buf.toString())
        return out.mapIndexed { i, t -> ParsedChapter("Parte ${i + 1}", t) }
    }

    private companion object {
        const val CHUNK = 20_000
        const val MAX_HEADING = 80
        /**
         * matches() needs the whole trimmed line to fit: a keyword followed by an Arabic or Roman
         * number, or a bare prologue/epilogue.
         */
        val heading = Regex("""(?iu)(cap[ií]tulo|chapter|parte|libro)\s+(\d+|[ivxlcdm]+)\b.*|pr[oó]logo|ep[ií]logo""")
    }
}
