package cl.selsalin.audiobook.playback

import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.repository.BookRepository
import cl.selsalin.audiobook.core.repository.ProgressRepository
import cl.selsalin.audiobook.core.settings.NarrationSettings
import cl.selsalin.audiobook.core.settings.NarrationSettingsStore
import cl.selsalin.audiobook.core.speech.NarrationQueue
import cl.selsalin.audiobook.core.speech.NarrationState
import cl.selsalin.audiobook.core.speech.SleepTimer
import cl.selsalin.audiobook.core.speech.SpeechEngine
import cl.selsalin.audiobook.core.speech.Voice
import cl.selsalin.audiobook.core.speech.Voices
import cl.selsalin.audiobook.core.speech.pickInitialVoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Orquestador de la reproducción — implementación de [NarrationPort].
 *
 * Coordina el motor de voz ([SpeechEngine], a través de una [NarrationQueue])
 * con los repositorios de libros y de progreso.
 */
class Narrator(
    private val engineFactory: () -> SpeechEngine,
    private val books: BookRepository,
    private val progress: ProgressRepository,
    private val settings: NarrationSettingsStore,
    private val loadText: suspend (Chapter) -> String?,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    // Identidad del motor de voz; por defecto "default". Si cambia, el motor se re-crea.
    private val currentEngineId: () -> String = { "default" },
) : NarrationPort {

    /**
     * Motor de voz perezoso: solo se crea cuando hace falta (al preparar la lectura o
     * listar voces). Se libera y recrea si cambia el motor consumido
     * (ver [switchEngineIfChanged]).
     */
    private var engine: SpeechEngine? = null

    /** [currentEngineId] del motor vivo; detecta cambios del motor consumido. */
    private var engineFor: String? = null

    /** Cola de reproducción activa; `!= null` sii hay una narración abierta. */
    private var queue: NarrationQueue? = null

    private var startJob: Job? = null
    private var queueJob: Job? = null

    /** Libro que tiene un `start` en curso; permite cancelarlo si se borra. */
    private var startingBookId: String? = null

    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    override val nowPlaying = _nowPlaying.asStateFlow()

    private val _state = MutableStateFlow(NarrationState())
    override val state = _state.asStateFlow()

    init {
        // Los cambios de ajustes que ocurren mientras corre el audio se aplican en el acto.
        scope.launch {
            // The first emission is skipped because start reads the current settings itself. Later
            // changes reach only an open queue.
            settings.settings.drop(1).collect { queue?.setParams(it.toParams()) }
        }
    }

    /**
     * Devuelve el motor vivo, creándolo si aún no existe. Al crearlo registra su
     * [currentEngineId].
     */
    private fun engine(): SpeechEngine {
        val existing = engine
        if (existing != null) return existing
        val created = engineFactory()
        engine = created
        engineFor = currentEngineId()
        return created
    }

    /**
     * Si el motor consumido cambió mientras la narración está detenida, lo reemplaza,
     * reabriendo la cola con el motor nuevo, mismo libro y misma posición.
     * Devuelve la [Position] donde quedó para continuar, o `null` si no hubo cambio, si
     * ya está sonando o si no hay narración.
     */
    private fun switchEngineIfChanged(): Position? {
        // While sound is playing the old engine is kept. With no engine yet, the next engine()
        // call already uses the current id.
        if (engine == null || _state.value.playing) return null
        if (currentEngineId() == engineFor) return null
        val np = _nowPlaying.value
        val old = _state.value
        // Cierra guardando la posición y recién después libera el motor viejo.
        close(save = true)
        // The engine is released only after close, so the queue never talks to a released engine.
        engine?.release()
        engine = null
        // With no open book only the engine is dropped, and the new one is created lazily.
        if (np == null) return null
        open(np)
        // Null when the old queue had no segment, for example before the first start.
        return old.segment?.let { Position(np.bookId, old.chapterIndex, it.startOffset) }
    }

    override fun start(bookId: String, chapterIndex: Int, charOffset: Int) {
        // Cambio de motor con la narración detenida: reabre la cola con el motor nuevo.
        switchEngineIfChanged()
        // Si el usuario pide otro "play" antes de que resuelva el anterior, el anterior se
        // cancela: así solo queda vigente el último y no se pueden abrir dos colas en paralelo.
        startJob?.cancel()
        startingBookId = bookId
        startJob = scope.launch {
            // Si aún no hay voz elegida, toma una inicial y la persiste antes de leer.
            var params = settings.settings.first()
            if (params.voiceId == null) params = withInitialVoice(params)
            val narrationParams = params.toParams()
            // Si el libro ya está abierto, salta la carga de datos.
            if (_nowPlaying.value?.bookId != bookId) {
                // Unknown book: nothing is opened and nothing is marked as listened.
                val book = books.get(bookId) ?: return@launch
                val chapters = books.chapters(bookId)
                // Reabre la cola con el mismo motor.
                close(save = true)
                open(NowPlaying(book.id, book.title, book.author, book.language, book.coverPath, chapters))
            }
            queue?.start(chapterIndex, charOffset, narrationParams)
            markListened(bookId)
        }
    }

    private fun open(np: NowPlaying) {
        val newQueue = NarrationQueue(
            engine = engine(),
            scope = scope,
            chapterCount = np.chapters.size,
            textOf = { np.chapters.getOrNull(it)?.let { chapter -> loadText(chapter) } },
            clock = clock,
        )
        queue = newQueue
        _nowPlaying.value = np
        queueJob = scope.launch {
            // Every state reaches _state. Only changes of chapter or segment start trigger a save,
            // and null positions are never saved.
            newQueue.state.onEach { _state.value = it }
                .map { it.segment?.let { segment -> Position(np.bookId, it.chapterIndex, segment.startOffset) } }
                .distinctUntilChanged()
                .collect { position -> position?.let { save(it) } }
        }
    }

    override fun play() {
        // Cambio de motor con la narración detenida: retoma en la misma posición
        // sobre el motor nuevo. Ver [switchEngineIfChanged].
        val position = switchEngineIfChanged()
        // The queue was already reopened on the same book, so start skips loading and resumes at
        // the saved position.
        if (position != null) start(position.bookId, position.chapterIndex, position.charOffset)
        else {
            queue?.resume()
            // play is not suspending, so the repository call runs in a launched coroutine.
            _nowPlaying.value?.bookId?.let { bookId -> scope.launch { markListened(bookId) } }
        }
    }

    override fun pause() {
        queue?.pause()
    }

    override fun skipSegment(delta: Int) {
        queue?.skipSegment(delta)
    }

    override fun skipChapter(delta: Int) {
        queue?.skipChapter(delta)
    }

    override fun setSleepTimer(timer: SleepTimer) {
        queue?.setSleepTimer(timer)
    }

    suspend fun voices(): List<Voice> {
        val params = settings.settings.first().toParams()
        val position = switchEngineIfChanged()
        if (position != null) queue?.start(position.chapterIndex, position.charOffset, params, false)
        // A failed engine yields an empty list, never an exception.
        val ready = readyEngine() ?: return emptyList()
        // The open book's language drives the ordering. It is null when no book is open.
        return Voices.ordered(Voices.labeled(ready.listVoices()), _nowPlaying.value?.language)
    }

    fun stop() {
        startJob?.cancel()
        close(save = true)
    }

    /**
     * Un libro fue borrado del catálogo. Si el audio depende de él —está abierto, o su
     * carga aún no resolvió— se detiene sin guardar su posición.
     */
    fun onBookDeleted(bookId: String) {
        if (startingBookId == bookId) startJob?.cancel()
        // save = false, so no progress is written for a book that no longer exists.
        if (_nowPlaying.value?.bookId == bookId) close(save = false)
    }

    private suspend fun readyEngine(): SpeechEngine? {
        val current = engine()
        val ready = current.initialize()
        if (ready.isSuccess) return current
        // Si falló el motor activo, lo libera y reabre la narración para que se recree en
        // el próximo uso. Un motor ya reemplazado no se toca.
        if (engine === current) {
            val np = _nowPlaying.value
            close(save = true)
            current.release()
            engine = null
            // The book is reopened so that the next engine() call creates a fresh engine.
            if (np != null) open(np)
        }
        return null
    }

    /**
     * Elige una voz inicial cuando el usuario todavía no eligió ninguna, y la persiste.
     * Ante cualquier fallo devuelve la misma config intacta; la cancelación SIEMPRE se
     * propaga.
     */
    private suspend fun withInitialVoice(params: NarrationSettings): NarrationSettings {
        val voices = try {
            // An engine that is not ready leaves the settings unchanged.
            readyEngine()?.listVoices() ?: return params
        } catch (c: CancellationException) {
            // Exception would also catch cancellation, so it is rethrown first.
            throw c // nunca tragarse una cancelación
        } catch (failure: Exception) {
            return params // voces no disponibles: sigue con la config actual
        }
        return try {
            val picked = pickInitialVoice(voices) ?: return params
            // The voice is persisted. If update fails, the original settings without a voice are
            // used.
            params.copy(voiceId = picked).also { settings.update(it) }
        } catch (c: CancellationException) {
            throw c
        } catch (failure: Exception) {
            params
        }
    }

    /** Registra el "último escucha" del libro. No debe tumbar la narración si falla. */
    private suspend fun markListened(bookId: String) {
        try {
            books.markListened(bookId, clock())
        } catch (c: CancellationException) {
            throw c
        } catch (failure: Exception) {
        }
    }

    internal suspend fun save(position: Position) {
        try {
            progress.save(position, clock())
        } catch (c: CancellationException) {
            throw c
        } catch (failure: Exception) { // guardar la posición no debe tumbar la narración
        }
    }

    /** Libera el motor. Llamar al destruir el servicio. */
    fun release() {
        // The position is saved before the engine is released.
        stop()
        engine?.release()
        engine = null
    }

    /**
     * Cierra la cola y vuelve al estado "sin libro". Con [save], guarda la posición del
     * segmento en lectura al momento de cerrar.
     */
    private fun close(save: Boolean) {
        // With no open book this returns early and does nothing, so a second close, or close after
        // a deleted book, saves nothing.
        val np = _nowPlaying.value ?: return
        // The collector is cancelled first so it cannot copy the released queue's state over the
        // reset below or save its last position again.
        queueJob?.cancel()
        // The state is read before release because the queue is dropped right after.
        val old = queue?.state?.value
        queue?.release(false)
        queue = null
        _nowPlaying.value = null
        _state.value = NarrationState()
        old?.segment?.let {
            // Runs as a launched coroutine because close is not suspending, so the save may finish
            // after a new book has been opened.
            if (save) scope.launch { this@Narrator.save(Position(np.bookId, old.chapterIndex, it.startOffset)) }
        }
    }
}
