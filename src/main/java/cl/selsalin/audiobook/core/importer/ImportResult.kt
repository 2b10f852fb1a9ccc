/*
 * Parse outcome: a ParsedBook on success, or an ImportError otherwise.
 */
package cl.selsalin.audiobook.core.importer

sealed interface ImportResult {
    data class Success(val book: ParsedBook) : ImportResult
    data class Failure(val error: ImportError) : ImportResult
}
