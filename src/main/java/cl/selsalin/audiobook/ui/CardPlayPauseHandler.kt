package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega el play/pausa de la tarjeta de reproducción en
 * `LibraryViewModel.onCardPlayPause`.
 */
internal class CardPlayPauseHandler(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    /**
     * Keeps no state; choosing between play and pause is left to onCardPlayPause.
     */
    override operator fun invoke() { viewModel.onCardPlayPause() }
}
