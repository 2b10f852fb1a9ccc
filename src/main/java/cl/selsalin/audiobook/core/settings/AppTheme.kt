package cl.selsalin.audiobook.core.settings

/** Preferencia de tema de la app. */
enum class AppTheme { SYSTEM, LIGHT, DARK }
