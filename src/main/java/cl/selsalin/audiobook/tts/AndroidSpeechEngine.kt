/*
 * Wraps the platform TextToSpeech behind SpeechEngine and turns its callbacks into SpeechEvent
 * values on one shared flow. initialize builds the engine once and suspends until the init
 * callback reports, attaching the progress listener only on success. speak reports a missing
 * engine or a rejected request as an Error event rather than throwing.
 */
package cl.selsalin.audiobook.tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import cl.selsalin.audiobook.core.speech.SpeechEngine
import cl.selsalin.audiobook.core.speech.SpeechEvent
import cl.selsalin.audiobook.core.speech.SpeechParams
import cl.selsalin.audiobook.core.speech.Voice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Motor de voz sobre el TextToSpeech del SO, con motor preferido Google.
 * Traduce callbacks al modelo común.
 */
class AndroidSpeechEngine(private val context: Context) : SpeechEngine {

  /**
   * tryEmit never suspends, so engine callbacks never block; events are dropped only when the 64
   * extra slots are full behind slow collectors.
   */
  private val _events = MutableSharedFlow<SpeechEvent>(extraBufferCapacity = 64)
  override val events: SharedFlow<SpeechEvent> = _events

  override val maxInputLength: Int = TextToSpeech.getMaxSpeechInputLength()
  // Qué motor de voz está activo: el de Google cuando hay, si no el
  // que el SO tenga por defecto.
  override val engineId: String
    get() = preferredTtsEngine(context)
  private var tts: TextToSpeech? = null
  private var applied: SpeechParams? = null
  /**
   * The init callback completes this once; later initialize calls return that same result, whether
   * success or failure.
   */
  private val init = CompletableDeferred<Result<Unit>>()

  private val listener =
    object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String) {
        _events.tryEmit(SpeechEvent.Started(utteranceId))
      }

      override fun onDone(utteranceId: String) {
        _events.tryEmit(SpeechEvent.Done(utteranceId))
      }

      // Ruta antigua: el error llega sin código.
      @Deprecated("Deprecated in Java")
      override fun onError(utteranceId: String) = fail(utteranceId, -1)

      override fun onError(utteranceId: String, errorCode: Int) =
        fail(utteranceId, errorCode)
    }

  /**
   * Listener errors, a missing engine and rejected requests all report through here; -1 marks a
   * failure that has no engine code.
   */
  private fun fail(utteranceId: String, code: Int) {
    Log.w(TAG, "segmento $utteranceId falló: código $code")
    _events.tryEmit(SpeechEvent.Error(utteranceId, code))
  }

  override suspend fun initialize(): Result<Unit> {
    if (tts == null) {
      // lateinit lets the init callback reach the instance it is being passed to.
      lateinit var created: TextToSpeech
      created =
        TextToSpeech(
          context,
          { status ->
            if (status == TextToSpeech.SUCCESS) {
              created.setOnUtteranceProgressListener(listener)
              init.complete(Result.success(Unit))
            } else {
              init.complete(
                Result.failure(IllegalStateException("TTS init status=$status"))
              )
            }
          },
          engineId,
        )
      tts = created
    }
    return init.await()
  }

  override suspend fun listVoices(): List<Voice> =
    (tts?.voices ?: emptySet()).mapNotNull { it.toCoreVoice() }

  override fun speak(utteranceId: String, text: String, params: SpeechParams) {
    val engine = tts
    if (engine == null) {
      fail(utteranceId, -1)
      return
    }
    // Rate, pitch and voice are reset only when params differ from the last set; an unknown
    // voiceId keeps the current voice and is not retried until params change.
    if (params != applied) {
      engine.setSpeechRate(params.rate)
      engine.setPitch(params.pitch)
      params.voiceId?.let { id ->
        val voice = engine.voices.firstOrNull { it.name == id }
        if (voice != null) engine.setVoice(voice)
      }
      applied = params
    }
    // Volume travels in each request's bundle, so it applies per utterance.
    val bundle = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, params.volume) }
    // QUEUE_ADD appends after pending utterances; a non-SUCCESS return becomes an Error with code
    // -1.
    if (engine.speak(text, TextToSpeech.QUEUE_ADD, bundle, utteranceId) != TextToSpeech.SUCCESS) {
      fail(utteranceId, -1)
    }
  }

  override fun stop() {
    tts?.stop()
  }

  override fun release() {
    tts?.shutdown()
    tts = null
  }

  private companion object {
    const val TAG = "AndroidSpeechEngine"
  }
}
