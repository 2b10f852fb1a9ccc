package cl.selsalin.audiobook.ui

import android.content.Context
import android.net.Uri
import cl.selsalin.audiobook.AppContainer
import cl.selsalin.audiobook.importer.ImportOutcome

/**
 * Importa un documento con el `ImportService` de `AppContainer`, usando la
 * hora actual como marca de importación.
 */
internal class BookImporter(
    private val container: AppContainer,
    private val appContext: Context?,
) : suspend (@JvmSuppressWildcards Uri) -> ImportOutcome {
    /**
     * appContext must be non-null when this runs, or !! throws NullPointerException. The timestamp
     * is read on each call, not at construction.
     */
    override suspend operator fun invoke(uri: Uri): ImportOutcome = container.importService.import(appContext!!, uri, System.currentTimeMillis())
}
