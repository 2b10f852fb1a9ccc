package cl.selsalin.audiobook.tts

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import cl.selsalin.audiobook.core.speech.Voice
import java.util.Locale

/**
 * Package name of Google's speech engine.
 */
const val GOOGLE_TTS = "com.google.android.tts"

fun android.speech.tts.Voice.toCoreVoice(): Voice? {
  // Voices needing a network connection or not yet downloaded are dropped, so only installed
  // offline voices remain.
  if (isNetworkConnectionRequired || features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
    return null
  }
  return Voice(
    id = name,
    name = locale.getDisplayName(Locale("es")),
    language = locale.toLanguageTag(),
    needsNetwork = false, // las voces que exigen red se filtran arriba
  )
}

/** Motor que el SO tiene por defecto, o "default" si no hay ajuste. */
fun defaultTtsEngine(context: Context): String =
  Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH) ?: "default"

/** El de Google si está instalado; si no, el del sistema. */
fun pickTtsEngine(installed: List<String>, systemDefault: String): String =
  if (GOOGLE_TTS in installed) GOOGLE_TTS else systemDefault

/** Paquetes que ofrecen un servicio de síntesis de voz. */
fun installedTtsEngines(context: Context): List<String> =
  context.packageManager
    .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
    .mapNotNull { it.serviceInfo?.packageName }

/**
 * Queries the package manager on each call; Google wins over any other system default whenever it
 * is installed.
 */
fun preferredTtsEngine(context: Context): String =
  pickTtsEngine(installedTtsEngines(context), defaultTtsEngine(context))
