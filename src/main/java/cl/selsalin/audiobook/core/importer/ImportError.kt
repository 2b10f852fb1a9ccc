package cl.selsalin.audiobook.core.importer

/** Errores tipados de importación. */
enum class ImportError { UnsupportedFormat, ScannedPdf, Corrupt, Empty, DrmProtected }
