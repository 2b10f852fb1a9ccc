package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Avisa a `LibraryViewModel.onMessageShown` que el mensaje ya se mostró.
 */
internal class MessageShownHandler(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    /**
     * Call after the message is really shown; this handler displays nothing itself.
     */
    override operator fun invoke() { viewModel.onMessageShown() }
}
