package cl.selsalin.audiobook.core.speech

import cl.selsalin.audiobook.core.segmentation.Segment
import cl.selsalin.audiobook.core.segmentation.Segmenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Cola de narración de un libro abierto: carga el capítulo con [textOf], lo parte en
 * segmentos y los dicta de a uno por el [engine], pasando al siguiente cuando el motor
 * reporta Done. Todo corre en [scope] (el hilo principal del Narrator).
 *
 * [textOf] null = el texto del capítulo no se puede leer; se trata como vacío.
 */
class NarrationQueue(
    private val engine: SpeechEngine,
    private val scope: CoroutineScope,
    private val chapterCount: Int,
    private val textOf: suspend (Int) -> String?,
    private val clock: () -> Long,
) {
    private val _state = MutableStateFlow(NarrationState())
    val state: StateFlow<NarrationState> = _state.asStateFlow()

    private var params = SpeechParams()
    private var segments: List<Segment> = emptyList()

    /** Id del segmento que suena; los eventos de otros ids (ya detenidos) se ignoran. */
    private var utterance: String? = null
    private var spoken = 0
    private var errors = 0
    private var loadJob: Job? = null

    // UNDISPATCHED: subscribed before the first speak, so no event of it is missed.
    private val eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        engine.events.collect { event ->
            if (event.utteranceId != utterance) return@collect
            when (event) {
                is SpeechEvent.Done -> { errors = 0; advance() }
                // Reintenta el mismo segmento; tras MAX_ERRORS seguidos se detiene con error.
                is SpeechEvent.Error -> if (++errors < MAX_ERRORS) speakCurrent() else {
                    pause()
                    _state.update { it.copy(error = NarrationError.TooManyErrors) }
                }
                is SpeechEvent.Started -> Unit
            }
        }
    }

    /** Posiciona en [charOffset] del capítulo; con [play] = false queda en pausa, sin sonido. */
    fun start(chapterIndex: Int, charOffset: Int, params: SpeechParams, play: Boolean = true) {
        this.params = params
        load(chapterIndex, charOffset, play)
    }

    fun resume() {
        if (_state.value.playing) return
        errors = 0
        _state.update { it.copy(playing = true, finished = false, error = null) }
        speakCurrent()
    }

    fun pause() {
        silence()
        _state.update { it.copy(playing = false) }
    }

    /** Se mueve desde el segmento actual; pasado el último, al capítulo siguiente. */
    fun skipSegment(delta: Int) {
        val i = ((_state.value.segment?.index ?: 0) + delta).coerceAtLeast(0)
        if (i < segments.size) moveTo(segments[i]) else skipChapter(1)
    }

    fun skipChapter(delta: Int) {
        val target = _state.value.chapterIndex + delta
        if (target in 0 until chapterCount) load(target, 0, _state.value.playing)
    }

    /** Minutes vence en `clock() + minutos`; se revisa entre segmentos (ver [advance]). */
    fun setSleepTimer(timer: SleepTimer) {
        val endsAt = (timer as? SleepTimer.Minutes)?.let { clock() + it.minutes * 60_000L }
        _state.update { it.copy(sleep = timer, sleepEndsAt = endsAt) }
    }

    /** Los ajustes nuevos se aplican en el acto: el segmento en curso se vuelve a decir. */
    fun setParams(params: SpeechParams) {
        this.params = params
        _state.value.segment?.let { if (_state.value.playing) moveTo(it) }
    }

    /** Detiene el sonido y el trabajo de la cola; el motor lo libera quien lo creó, salvo [releaseEngine]. */
    fun release(releaseEngine: Boolean) {
        loadJob?.cancel()
        eventsJob.cancel()
        pause()
        if (releaseEngine) engine.release()
    }

    private fun load(chapter: Int, offset: Int, play: Boolean) {
        loadJob?.cancel()
        silence()
        // Sin segmento mientras carga: nada que decir, guardar ni saltar dentro del capítulo viejo.
        segments = emptyList()
        _state.update { it.copy(chapterIndex = chapter, segment = null, playing = play, finished = false, error = null) }
        loadJob = scope.launch {
            if (engine.initialize().isFailure) {
                _state.update { it.copy(playing = false, error = NarrationError.EngineUnavailable) }
                return@launch
            }
            segments = Segmenter.segment(textOf(chapter).orEmpty(), engine.maxInputLength)
            val segment = segments.getOrNull(Segmenter.segmentAt(segments, offset))
            _state.update { it.copy(segment = segment) }
            // Un capítulo sin texto se salta.
            if (segment == null && _state.value.playing) advance() else speakCurrent()
        }
    }

    /**
     * Tras el segmento actual: el siguiente, o el capítulo siguiente, o `finished`. El
     * temporizador se revisa aquí: vencido (o EndOfChapter al cerrar el capítulo) avanza la
     * posición sin sonar y se apaga.
     */
    private fun advance() {
        val s = _state.value
        val next = segments.getOrNull((s.segment?.index ?: -1) + 1)
        val play = s.sleepEndsAt?.let { clock() < it } ?: (next != null || s.sleep != SleepTimer.EndOfChapter)
        if (!play) _state.update { it.copy(playing = false, sleep = SleepTimer.Off, sleepEndsAt = null) }
        when {
            next != null -> moveTo(next)
            s.chapterIndex + 1 < chapterCount -> load(s.chapterIndex + 1, 0, play)
            else -> _state.update { it.copy(playing = false, finished = true) }
        }
    }

    private fun moveTo(segment: Segment) {
        silence()
        _state.update { it.copy(segment = segment) }
        speakCurrent()
    }

    private fun speakCurrent() {
        val s = _state.value
        val segment = s.segment?.takeIf { s.playing } ?: return
        val id = "${s.chapterIndex}:${segment.index}:${++spoken}"
        utterance = id
        engine.speak(id, segment.text, params)
    }

    private fun silence() {
        utterance = null
        engine.stop()
    }

    private companion object {
        const val MAX_ERRORS = 3
    }
}
