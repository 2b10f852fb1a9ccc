package cl.selsalin.audiobook.core.importer

import java.io.File
import java.io.IOException

/** Abstracción de parser por formato. */
interface DocumentImporter {
    /** Puede lanzar [IOException] al leer el archivo. */
    @Throws(IOException::class)
    fun parse(file: File): ImportResult
}
