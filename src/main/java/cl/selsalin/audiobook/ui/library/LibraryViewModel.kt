package cl.selsalin.audiobook.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cl.selsalin.audiobook.core.importer.ImportError
import cl.selsalin.audiobook.core.library.LibraryQuery
import cl.selsalin.audiobook.core.library.LibrarySort
import cl.selsalin.audiobook.core.reader.ListeningTime
import cl.selsalin.audiobook.core.reader.ReadingMath
import cl.selsalin.audiobook.core.repository.BookRepository
import cl.selsalin.audiobook.core.repository.ProgressRepository
import cl.selsalin.audiobook.core.speech.Voice
import cl.selsalin.audiobook.core.speech.hasSpanishVoice
import cl.selsalin.audiobook.importer.ImportOutcome
import cl.selsalin.audiobook.playback.NarrationPort
import cl.selsalin.audiobook.ui.importErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Biblioteca. Combina libros + progreso + UI en el estado que pinta
 * [LibraryScreen]. La importación, el borrado y las longitudes de capítulo
 * se inyectan como lambdas.
 *
 * [state] es **una sola** cascada que combina catálogo + progreso + la
 * narración en vivo ([NarrationPort]): así la card "Sigue leyendo" refleja de
 * inmediato el estado real (sonando / en pausa). Las longitudes de capítulo
 * se cachean por libro.
 */
internal class LibraryViewModel(
    books: BookRepository,
    private val progress: ProgressRepository,
    private val chapterLengths: suspend (bookId: String) -> List<Int>,
    private val importBook: suspend (uri: Uri) -> ImportOutcome,
    private val deleteBook: suspend (bookId: String) -> Unit,
    narrationRate: Flow<Float>,
    private val narration: NarrationPort,
    // Consultado al entrar y en refreshVoices para cambiar la pantalla al
    // aviso de falta de voz.
    private val voices: suspend () -> List<Voice> = { emptyList() },
) : ViewModel() {

    private val ui = MutableStateFlow(LibraryUiState())

    // Cache de duraciones por capítulo (barra por card y card "Sigue leyendo").
    private val lengthsCache = mutableMapOf<String, List<Int>>()
    // The first read for a book suspends on chapterLengths and stores the result; later reads
    // reuse it. An exception here propagates out of the state combine.
    private suspend fun lengths(bookId: String): List<Int> =
        lengthsCache.getOrPut(bookId) { chapterLengths(bookId) }

    // Estado de reproducción real de la narración: qué libro es el
    // "actual" y si está reproduciendo. null = nada sonó todavía → "Reciente".
    private val playback: Flow<Pair<String?, Boolean>> =
        combine(narration.nowPlaying, narration.state) { np, st ->
            np?.bookId to st.playing
        }.distinctUntilChanged()

    // Declared after ui and playback because property initializers run in order. Eagerly collects
    // from construction, so state.value is current for the card handlers even before the screen
    // collects.
    val state: StateFlow<LibraryUiState> = combine(
        books.observeBooks(),
        progress.observeAll(),
        ui,
        narrationRate,
        playback,
    ) { all, prog, s, rate, pb ->
        val (playingBookId, playing) = pb
        // If two entries share a bookId, associateBy keeps the last one.
        val progByBook = prog.associateBy { it.position.bookId }
        val items = LibraryQuery.apply(all, s.search, s.sort).map { book ->
            LibraryItem(
                book = book,
                progress = progByBook[book.id]?.position?.let {
                    ReadingMath.progressFraction(lengths(book.id), it.chapterIndex, it.charOffset)
                },
            )
        }
        // La card destaca el último escuchado. Mientras se busca no hay card.
        val last = if (s.search.isNotEmpty()) null else
            all.filter { it.lastListenedAt != null }.maxByOrNull { it.lastListenedAt!! }
        // An empty search with no book ever listened to also leaves the card empty.
        if (last == null) return@combine s.copy(books = items, continueItem = null)

        val l = lengths(last.id)
        // Una posición corrupta (capítulo fuera de rango) cae al inicio.
        val p = progByBook[last.id]?.position?.takeIf { it.chapterIndex in l.indices }
        val chapter = p?.chapterIndex ?: 0
        val offset = p?.charOffset ?: 0
        val ci = ContinueItem(
            book = last,
            chapterIndex = chapter,
            progress = ReadingMath.progressFraction(l, chapter, offset),
            remaining = ListeningTime.remainingText(
                ReadingMath.remainingChars(l, chapter, offset), rate,
            ),
            status = when {
                // Este libro no es el que está en la narración.
                playingBookId != last.id -> CardStatus.RECIENTE
                // SONANDO/EN_PAUSA apply only when the narrated book is this card's book.
                playing -> CardStatus.SONANDO
                else -> CardStatus.EN_PAUSA
            },
        )
        s.copy(books = items, continueItem = ci)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LibraryUiState())

    init {
        // Runs after state is built, so the missingSpanishVoice update flows through the combine.
        refreshVoices()
    }

    /**
     * "Escuchar": reanuda desde la última posición guardada.
     * Sin progreso guardado (o con capítulo fuera de rango) arranca desde el
     * inicio.
     */
    fun onListen(bookId: String) {
        viewModelScope.launch {
            val ch = progress.get(bookId)?.position
                ?.takeIf { it.chapterIndex in lengths(bookId).indices }
            narration.start(
                bookId = bookId,
                chapterIndex = ch?.chapterIndex ?: 0,
                charOffset = ch?.charOffset ?: 0,
            )
        }
    }

    /**
     * Vuelve a consultar las voces y actualiza el aviso de falta de voz.
     */
    fun refreshVoices() {
        viewModelScope.launch {
            // Un fallo del motor deja la lista vacía → aviso de falta de voz
            // (degradación explícita, nunca silenciosa). La cancelación se
            // respeta (re-throw), no se traga.
            val all = try {
                voices()
            } catch (e: CancellationException) {
                // The java.util.concurrent type is the same class coroutine cancellation uses. It
                // must be caught before Exception, which would otherwise swallow it.
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            ui.update { it.copy(missingSpanishVoice = !hasSpanishVoice(all)) }
        }
    }

    // Any non-empty text hides the card, even a single space.
    fun onSearch(text: String) = ui.update { it.copy(search = text) }
    fun onSort(sort: LibrarySort) = ui.update { it.copy(sort = sort) }
    fun onMessageShown() = ui.update { it.copy(message = null) }

    fun onImport(uri: Uri) {
        ui.update { it.copy(importing = true) }
        viewModelScope.launch {
            val msg = try {
                when (val r = importBook(uri)) {
                    is ImportOutcome.Imported -> "Libro importado."
                    is ImportOutcome.AlreadyExists -> "Este libro ya está en tu biblioteca."
                    is ImportOutcome.Failed -> importErrorText(r.error)
                }
            } catch (e: CancellationException) {
                // La cancelación nunca se traga.
                throw e
            } catch (_: Exception) {
                // Cualquier otro fallo se reporta como libro corrupto.
                importErrorText(ImportError.Corrupt)
            }
            ui.update { it.copy(importing = false, message = msg) }
        }
    }

    /**
     * Play/pausa de la card. En RECIENTE arranca el libro de la card.
     */
    fun onCardPlayPause() {
        // This reads a snapshot of the card, so it acts on the status last emitted.
        when (state.value.continueItem?.status) {
            CardStatus.SONANDO -> narration.pause()
            CardStatus.EN_PAUSA -> narration.play()
            CardStatus.RECIENTE -> state.value.continueItem?.let { onListen(it.book.id) }
            null -> Unit // sin card no hay botón
        }
    }

    /**
     * Salto de segmento de la card. Sin efecto en RECIENTE.
     */
    fun onCardSkip(delta: Int) {
        // The skip is forwarded whenever the card is not RECIENTE, including when there is no card
        // (null status).
        if (state.value.continueItem?.status != CardStatus.RECIENTE) {
            narration.skipSegment(delta)
        }
    }

    fun onDelete(bookId: String) {
        viewModelScope.launch {
            deleteBook(bookId)
        }
    }
}
