package cl.selsalin.audiobook.ui.settings

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Formatea un tamaño en bytes: bajo 1024 como "N B"; si no, en KB/MB/GB/TB con
 * un decimal y formato de números en español.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes / 1024.0
    var i = 0
    // The loop stops at TB. For example, 1536 gives "1,5 KB" and 2048 TB stays "2048,0 TB", with a
    // comma as the decimal separator.
    while (v >= 1024.0 && i < units.lastIndex) {
        v /= 1024.0
        i++
    }
    return String.format(Locale("es"), "%.1f %s", v, units[i])
}

/**
 * Borra todos los libros de forma tolerante a fallos: sigue con el siguiente
 * aunque un borrado falle. Devuelve `true` solo si TODOS los borrados fueron
 * OK; `false` si alguno falló. Relanza la cancelación.
 */
suspend fun deleteAllBooks(ids: List<String>, delete: suspend (String) -> Unit): Boolean {
    // An empty ids list returns true.
    var allOk = true
    for (id in ids) {
        try {
            delete(id)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            allOk = false
        }
    }
    return allOk
}
