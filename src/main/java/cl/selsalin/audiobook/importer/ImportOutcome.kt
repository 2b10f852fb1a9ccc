/*
 * Import result: a newly imported book's id, an existing book's id, or an ImportError.
 */
package cl.selsalin.audiobook.importer

import cl.selsalin.audiobook.core.importer.ImportError

sealed interface ImportOutcome {
    data class Imported(val bookId: String) : ImportOutcome
    data class AlreadyExists(val bookId: String) : ImportOutcome
    data class Failed(val error: ImportError) : ImportOutcome
}
