package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega el salto relativo desde la tarjeta de reproducción en
 * `LibraryViewModel.onCardSkip`.
 */
internal class CardSkipHandler(
    private val viewModel: LibraryViewModel,
) : (@JvmSuppressWildcards Int) -> Unit {
    /**
     * The delta is forwarded without clamping, so any sign or size reaches onCardSkip.
     */
    override operator fun invoke(delta: Int) { viewModel.onCardSkip(delta) }
}
