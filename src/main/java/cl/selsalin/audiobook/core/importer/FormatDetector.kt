package cl.selsalin.audiobook.core.importer

import cl.selsalin.audiobook.core.model.BookFormat

/**
 * Detecta el formato desde los primeros bytes (magic bytes), no desde la extensión.
 *
 * Un PDF empieza por `%PDF`. Un EPUB es un archivo ZIP (cabecera PK): se reconoce porque entre sus
 * primeros 100 bytes aparece la cadena `mimetype` seguida de `application/epub+zip`; si no aparece,
 * decide la extensión del nombre. Lo que no tenga bytes nulos se toma como texto plano.
 */
object FormatDetector {
    // Firma EPUB (Open Container Format): nombre de la 1ª entrada ZIP + su contenido, en claro.
    private val EPUB_MIME_SIGNATURE = "mimetypeapplication/epub+zip".toByteArray()

    /** [fileName] desempata un ZIP sin la firma EPUB en los primeros 100 bytes. */
    fun detect(header: ByteArray, fileName: String?): BookFormat? {
        // Without this, none() on an empty array is true and an empty file would be detected as
        // TXT.
        if (header.isEmpty()) return null
        return when {
            startsWith(header, "%PDF".toByteArray()) -> BookFormat.PDF
            startsWith(header, byteArrayOf(0x50, 0x4B, 0x03, 0x04)) -> { // ZIP: PK\x03\x04
                // The signature search covers at most 100 bytes. Shorter headers are searched
                // whole.
                val signature = header.copyOf(minOf(header.size, 100))
                // Con la firma decide el contenido; sin ella, la extensión. Un ZIP nunca pasa a texto plano.
                val isEpub = indexOf(signature, EPUB_MIME_SIGNATURE) >= 0 ||
                    fileName?.lowercase()?.endsWith(".epub") == true
                if (isEpub) BookFormat.EPUB else null
            }
            // Texto plano: sin bytes nulos en la muestra inicial.
            header.none { it == 0.toByte() } -> BookFormat.TXT
            else -> null
        }
    }

    private fun startsWith(header: ByteArray, prefix: ByteArray): Boolean {
        // A header shorter than the prefix can never match.
        if (header.size < prefix.size) return false
        return prefix.indices.all { header[it] == prefix[it] }
    }

    /** Primera posición donde aparece [needle] dentro de [haystack] (-1 si no). */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        // If the haystack is shorter than the needle, the range is empty and the result is -1.
        outer@ for (i in 0..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
