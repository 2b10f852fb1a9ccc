package cl.selsalin.audiobook.importer

import java.io.File
import java.util.UUID

class BookStorage(private val root: File) {

    fun newTempDir(): File {
        // The tmp- prefix is what cleanupTemp and cleanupOrphans use to tell import folders from
        // book folders.
        val dir = File(root, "tmp-${UUID.randomUUID()}")
        dir.mkdirs()
        return dir
    }

    /** Borra carpetas tmp- huérfanas (imports interrumpidos). */
    fun cleanupTemp() {
        // Deletes every tmp- entry whatever its age, including one an import is still writing.
        root.listFiles()
            .orEmpty()
            .filter { it.name.startsWith("tmp-") }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Borra carpetas de libro con id que ya no existe en DB, solo si tienen más
     * de [minAgeMs] desde su última modificación.
     */
    fun cleanupOrphans(knownIds: Set<String>, now: Long, minAgeMs: Long = 60 * 60 * 1000L) {
        // listFiles returns null when root is missing or unreadable, which leaves nothing to
        // clean.
        root.listFiles()
            .orEmpty()
            .filter {
                // tmp- folders are left to cleanupTemp. With the default of one hour, a folder
                // modified 30 minutes ago is kept.
                it.isDirectory && !it.name.startsWith("tmp-") && it.name !in knownIds &&
                    now - it.lastModified() > minAgeMs
            }
            .forEach { it.deleteRecursively() }
    }

    fun bookDir(bookId: String): File = File(root, bookId)

    /** Borra la carpeta del libro. */
    fun delete(bookId: String) {
        bookDir(bookId).deleteRecursively()
    }

    /** Resuelve una ruta relativa a File absoluto. */
    fun file(relativePath: String): File = File(root, relativePath)

    /**
     * Bytes realmente usados bajo la raíz de la biblioteca. Recursivo: incluye las
     * carpetas `tmp-` de imports en vuelo y los huérfanos, por lo que es el espacio
     * total ocupado. Es síncrono y bloqueante (recorre el árbol completo con
     * `File.length()` por archivo): llámalo siempre desde un dispatcher de I/O.
     */
    fun usedBytes(): Long =
        root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
