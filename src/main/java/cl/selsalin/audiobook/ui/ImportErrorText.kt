/*
 * Turns each ImportError case into the Spanish message shown to the user when a file cannot be
 * imported.
 */
package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.importer.ImportError

/**
 * With no else branch, this when expression compiles only while these branches cover every
 * ImportError value.
 */
fun importErrorText(error: ImportError): String = when (error) {
    ImportError.UnsupportedFormat -> "Formato no soportado. Usa EPUB, PDF o TXT."
    ImportError.ScannedPdf -> "Este PDF es escaneado (imágenes) y no tiene texto. No está soportado."
    ImportError.Corrupt -> "No se pudo leer el archivo. Puede estar dañado."
    ImportError.Empty -> "El archivo no tiene texto."
    ImportError.DrmProtected -> "Este libro tiene protección DRM y no se puede importar."
}
