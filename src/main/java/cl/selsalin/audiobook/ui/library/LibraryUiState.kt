/*
 * Immutable library-screen snapshot whose defaults describe an empty list, blank search, RECENT
 * sort and no import, message or continue item.
 */
package cl.selsalin.audiobook.ui.library

import cl.selsalin.audiobook.core.library.LibrarySort

internal data class LibraryUiState(
    val books: List<LibraryItem> = emptyList(),
    val continueItem: ContinueItem? = null,
    val search: String = "",
    val sort: LibrarySort = LibrarySort.RECENT,
    val importing: Boolean = false,
    val message: String? = null,
    val missingSpanishVoice: Boolean = false,
)
