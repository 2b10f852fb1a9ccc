package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega la recarga de voces en `LibraryViewModel.refreshVoices`.
 */
internal class RefreshVoicesHandler(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    /**
     * Each call starts another reload; repeated calls are not merged in this handler.
     */
    override operator fun invoke() {
        viewModel.refreshVoices()
    }
}
