package cl.selsalin.audiobook.ui

import android.net.Uri
import cl.selsalin.audiobook.ui.library.LibraryViewModel

/**
 * Delega la importación del documento elegido en `LibraryViewModel.onImport`.
 */
internal class LibraryImportHandler(
    private val viewModel: LibraryViewModel,
) : (@JvmSuppressWildcards Uri) -> Unit {
    /**
     * Forwards the document Uri untouched; no permission or scheme check happens here.
     */
    override operator fun invoke(uri: Uri) { viewModel.onImport(uri) }
}
