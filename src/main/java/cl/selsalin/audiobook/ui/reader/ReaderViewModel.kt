package cl.selsalin.audiobook.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.model.Position
import cl.selsalin.audiobook.core.reader.ListeningTime
import cl.selsalin.audiobook.core.reader.Paragraphs
import cl.selsalin.audiobook.core.reader.ReadingMath
import cl.selsalin.audiobook.core.repository.BookRepository
import cl.selsalin.audiobook.core.repository.BookmarkRepository
import cl.selsalin.audiobook.core.repository.ProgressRepository
import cl.selsalin.audiobook.core.settings.ReaderSettings
import cl.selsalin.audiobook.core.settings.ReaderSettingsStore
import cl.selsalin.audiobook.playback.NarrationPort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

class ReaderViewModel(
    private val bookId: String,
    private val books: BookRepository,
    private val progress: ProgressRepository,
    private val bookmarks: BookmarkRepository,
    private val settingsStore: ReaderSettingsStore,
    private val narration: NarrationPort,
    private val loadText: suspend (Chapter) -> String?,
    private val clock: () -> Long,
    private val persistScope: CoroutineScope,
    initialMode: BookMode = BookMode.LEER,
    /** Playback rate feeding the remaining-time estimate. */
    narrationRate: Flow<Float> = flowOf(1f),
) : ViewModel() {

    /**
     * Opening in Escuchar mode starts out following the narrator.
     */
    private val _state = MutableStateFlow(
        ReaderUiState(following = initialMode == BookMode.ESCUCHAR, mode = initialMode),
    )
    val state: StateFlow<ReaderUiState> = _state.asStateFlow()

    // Playback rate, cached so every position update can re-derive remaining time.
    private var rate: Float = 1f

    private var debounce: Job? = null
    private var pending: Position? = null
    /** Paragraph currently dominating the viewport, published by the platform. */
    private var lastVisible: Int? = null
    /** A one-shot resume request; consumed by the next load that can use it. */
    private var resumeAt: Position? = null
    /** Last narrated paragraph this VM already followed. */
    private var lastFollowed: Int? = null
    /** The one in-flight chapter load, armed by the follow or opened by hand. Held as a Job so a
     *  burst of segment updates while the narrated chapter is loading does not launch one load per
     *  segment — only the FIRST is honored — and so a hand open cancels the load before it. */
    private var followJob: Job? = null

    init {
        viewModelScope.launch {
            val book = books.get(bookId)
            if (book == null) {
                _state.update {
                    it.copy(loading = false, error = "Libro no encontrado.")
                }
                return@launch
            }
            val chapters = books.chapters(bookId)
            // Stamp the book as opened now.
            books.markOpened(bookId, clock())
            _state.update { it.copy(title = book.title, chapters = chapters, author = book.author, coverPath = book.coverPath) }

            // Snap-to-valid: a position to a removed chapter must not soft-lock.
            val stored = progress.get(bookId)?.position
            val valid = stored != null &&
                stored.chapterIndex in chapters.indices
            // Only a stored position inside the current chapter range becomes the resume target;
            // otherwise the book opens at chapter 0, offset 0.
            if (valid) resumeAt = stored
            open(
                chapterIndex = if (valid) stored!!.chapterIndex else 0,
                offset = if (valid) stored!!.charOffset else 0,
                savePosition = false,
            )
        }
        viewModelScope.launch {
            bookmarks.observe(bookId).collect { list -> _state.update { it.copy(bookmarks = list) } }
        }
        viewModelScope.launch {
            settingsStore.settings.collect { s -> _state.update { it.copy(settings = s) } }
        }
        // Narration progress drives the highlight and the follow.
        viewModelScope.launch {
            // The combined values are ignored; syncNarration reads both current values itself.
            combine(narration.nowPlaying, narration.state) { _, _ -> }
                .collect { syncNarration() }
        }
        // The playback rate, for the remaining-time figure.
        viewModelScope.launch {
            narrationRate.collect { rate = it; updatePosition() }
        }
    }

    /**
     * Recompute what the narration state means for THIS screen. Runs on every narration
     * transition.
     */
    private fun syncNarration() {
        val np = narration.nowPlaying.value
        val ns = narration.state.value
        // Narration of another book leaves this screen without a segment and is reported only as
        // otherPlaying.
        val mine = np?.bookId == bookId
        val seg = ns.segment.takeIf { mine }

        val current = _state.value
        // A paragraph is only highlighted when the narrated chapter is the open one and its
        // paragraphs are loaded; otherwise it is null and the follow takes the chapter-load branch
        // or does nothing.
        val narratorParagraph = if (seg != null && ns.chapterIndex == current.chapterIndex && current.chapterError == null &&
            current.paragraphs.isNotEmpty()
        ) {
            Paragraphs.indexAt(current.paragraphs, seg.startOffset)
        } else null

        _state.update {
            it.copy(
                hasNarration = mine,
                narrating = mine && ns.playing,
                narratedParagraph = narratorParagraph,
                // The narrated chapter's name, so the screen can say which one is playing when it is
                // not the one open.
                narrationChapterTitle = if (mine) np?.chapters?.getOrNull(ns.chapterIndex)?.title else null,
                narrationError = if (mine) ns.error else null,
                otherPlaying = np?.takeIf { !mine }?.let { OtherPlaying(it.bookId, it.title) },
            )
        }
        updatePosition()

        // Follow narration while following is on. A narrated chapter other than the open one is
        // loaded first; within the open chapter, scroll to the narrated paragraph.
        if (seg != null && current.following) {
            when {
                ns.chapterIndex != current.chapterIndex ->
                    // Armed ONCE per chapter boundary, not once per segment.
                    if (followJob == null || followJob?.isActive != true) {
                        // Cleared so the first narrated paragraph of the newly loaded chapter is
                        // scrolled to, even if it has the same index as the last one followed.
                        lastFollowed = null
                        // The load passes savePosition = false, so following the narrator into
                        // another chapter never writes a reading position. While this job is
                        // active, further segment updates for that chapter launch nothing.
                        followJob = viewModelScope.launch { open(ns.chapterIndex, seg.startOffset, savePosition = false) }
                    }
                narratorParagraph != null && narratorParagraph != lastFollowed -> {
                    lastFollowed = narratorParagraph
                    // Follow without disturbing reading position bookkeeping.
                    _state.update { it.copy(scrollTo = narratorParagraph) }
                }
            }
        }
    }

    /** Start narration from a tapped paragraph (Escuchar mode). */
    fun narrateFrom(paragraphIndex: Int) {
        val s = _state.value
        val paragraph = s.paragraphs.getOrNull(paragraphIndex) ?: return
        startAt(s.chapterIndex, paragraph.startOffset)
    }

    private fun startAt(chapterIndex: Int, charOffset: Int) {
        lastFollowed = null
        // A queued reading-position write must not land AFTER narration's: the position narration
        // starts from supersedes it.
        debounce?.cancel()
        pending = null
        // Follow the narrator from this act on.
        _state.update { it.copy(following = true) }
        narration.start(bookId, chapterIndex, charOffset)
    }

    /**
     * Platform reports the viewport moved because of the USER (not our follow-scroll): pause
     * auto-follow and rely on the "return" affordance instead of snapping back.
     */
    fun onUserScroll() {
        // Stop FOLLOWING while listening; narration itself keeps going.
        _state.update { it.copy(following = false) }
    }

    /** User tapped "return to narration": re-arm following and jump back to the narrator. */
    fun returnToNarration() {
        lastFollowed = null                  // force the next sync to re-follow
        _state.update { it.copy(following = true) }
        syncNarration()
    }

    /** User switched the reading-mode surface (Leer/Escuchar). */
    fun setMode(mode: BookMode) {
        _state.update { it.copy(mode = mode) }
    }

    /** Global play/pause: resume real narration, or start from the last paragraph shown (Escuchar). */
    fun playPause() {
        val s = _state.value
        when {
            s.narrating -> narration.pause()
            s.hasNarration -> narration.play()
            else -> {
                // Resume where the user left off: the saved position in this chapter, or else the
                // paragraph last shown.
                val resume = resumeAt?.takeIf { it.chapterIndex == s.chapterIndex }
                if (resume != null) {
                    startAt(resume.chapterIndex, resume.charOffset)
                } else {
                    // Falls back to the last visible paragraph, then a pending scroll target, then
                    // 0; narrateFrom ignores an index outside the paragraphs.
                    narrateFrom(lastVisible ?: s.scrollTo ?: 0)
                }
            }
        }
    }

    /** Skip to the next/previous segment while narrating. */
    fun skipSegment(delta: Int) {
        if (_state.value.hasNarration) narration.skipSegment(delta)
    }

    /** Jump to the next/previous CHAPTER, narrating or not. */
    fun skipChapter(delta: Int) {
        val s = _state.value
        // While narrating, the narrator changes chapter and the follow loads it; only without
        // narration is the chapter opened here.
        if (s.hasNarration) { narration.skipChapter(delta); return }
        val target = s.chapterIndex + delta
        if (target in s.chapters.indices) openChapter(target)
    }

    /** Platform reports which paragraph dominates the viewport. */
    fun onVisibleParagraph(paragraphIndex: Int) {
        // Indexes outside the loaded paragraphs are ignored.
        if (_state.value.paragraphs.getOrNull(paragraphIndex) == null) return
        // A resume target survives only while its own paragraph is the one shown.
        if (resumeAt != null && paragraphIndex != Paragraphs.indexAt(_state.value.paragraphs, resumeAt!!.charOffset)) {
            resumeAt = null
        }
        lastVisible = paragraphIndex
        updatePosition()
        // While narrating, narration reports its own position.
        if (_state.value.narrating) return
        val paragraph = _state.value.paragraphs.getOrNull(paragraphIndex) ?: return
        pending = Position(bookId, _state.value.chapterIndex, paragraph.startOffset)
        debounce?.cancel()
        // Each new visible paragraph restarts the one-second wait, so a fast scroll saves just the
        // last paragraph shown.
        debounce = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            flushProgress()
        }
    }

    /** Platform applied the requested scroll. */
    fun onScrolled() {
        // Clearing scrollTo lets a later request for the same index count as a new value, since a
        // StateFlow skips equal values.
        _state.update { it.copy(scrollTo = null) }
    }

    private suspend fun open(chapterIndex: Int, offset: Int, savePosition: Boolean) {
        val snapshot = _state.value
        // The upper bound is clamped to at least 0 because an empty chapter list gives -1, and
        // coerceIn(0, -1) throws. With no chapters, getOrNull yields null and the load ends in
        // chapterError.
        val index = chapterIndex.coerceIn(0, (snapshot.chapters.size - 1).coerceAtLeast(0))
        val chapter = snapshot.chapters.getOrNull(index)
        val text = chapter?.let { loadText(it) }

        // Runs after the suspending loadText, so a position queued during the load, which belongs
        // to the previous chapter, is dropped rather than flushed later.
        debounce?.cancel()
        pending = null

        if (text == null) {
            _state.update {
                it.copy(
                    loading = false,
                    chapterIndex = index,
                    paragraphs = emptyList(),
                    chapterError = "No se pudo abrir este capítulo.",
                    scrollTo = null,
                )
            }
            return
        }

        val paragraphs = Paragraphs.split(text)
        // Seeds lastVisible so updatePosition and playPause use the opened paragraph before the
        // platform reports one.
        lastVisible = Paragraphs.indexAt(paragraphs, offset)
        _state.update {
            it.copy(loading = false, chapterIndex = index, paragraphs = paragraphs, chapterError = null, scrollTo = Paragraphs.indexAt(paragraphs, offset))
        }
        // Run after the new paragraphs are published, so the highlight and follow are computed
        // against this chapter.
        syncNarration()

        if (savePosition) {
            persist(
                Position(
                    bookId,
                    index,
                    offset.coerceIn(0, text.length),
                ),
            )
        }
    }

    /** Open a chapter by hand; this stops following the narrator. */
    fun openChapter(index: Int, offset: Int = 0) {
        resumeAt = null
        lastFollowed = null
        _state.update { it.copy(following = false) }
        // Reading positions are saved; narration reports its own.
        val save = !_state.value.narrating
        followJob?.cancel()
        followJob = viewModelScope.launch { open(index, offset, save) }
    }

    /** Go to a bookmark; its position becomes the resume target. */
    fun jumpTo(bookmark: Bookmark) {
        val position = bookmark.position
        val current = _state.value
        if (position.chapterIndex == current.chapterIndex && current.chapterError == null) {
            val index = Paragraphs.indexAt(current.paragraphs, position.charOffset)
            lastVisible = index
            _state.update { it.copy(scrollTo = index) }
            updatePosition()
        } else {
            openChapter(position.chapterIndex, position.charOffset)
        }
        // This assignment must come after openChapter, which clears resumeAt; in the other order
        // the bookmark would never become the resume target.
        resumeAt = position
    }

    private fun updatePosition() {
        val s = _state.value
        val ns = narration.state.value
        // Narration's position is used only for this book's narration; otherwise the visible
        // paragraph, or the first paragraph, or 0.
        val narrationSegment = if (s.hasNarration) ns.segment else null
        val narratedChapter = if (narrationSegment != null) ns.chapterIndex else s.chapterIndex
        val offset = if (narrationSegment != null) {
            narrationSegment.startOffset
        } else s.paragraphs.getOrNull(lastVisible ?: 0)?.startOffset ?: 0
        val lengths = s.chapters.map { it.charLength }
        val currentLength = lengths.getOrNull(narratedChapter) ?: 0
        _state.update {
            it.copy(
                chapterFraction = if (currentLength > 0) (offset.toFloat() / currentLength).coerceIn(0f, 1f) else 0f,
                bookFraction = ReadingMath.progressFraction(lengths, narratedChapter, offset),
                remaining = ListeningTime.remainingText(
                    ReadingMath.remainingChars(lengths, narratedChapter, offset), rate,
                ),
                positionChapter = narratedChapter,
            )
        }
    }

    /**
     * Background / app close / back: report any in-flight reading position so a reader who closes
     * mid-chapter resumes there. No-op while narrating (narration owns its own position) and when
     * nothing is pending. [persistScope] outlives the ViewModel so the write survives its clearing.
     */
    fun flushProgress() {
        debounce?.cancel()
        // The pending position is taken and cleared before the narrating check, so a write queued
        // before narration began is discarded, not kept for later.
        val position = pending ?: return
        pending = null
        if (_state.value.narrating) return // narration reports its own position
        persist(position)
    }

    private fun persist(position: Position) {
        // The timestamp is taken now, not when the background write eventually runs.
        val now = clock()
        persistScope.launch { progress.save(position, now) }
    }

    fun addBookmark(paragraphIndex: Int) {
        val s = _state.value
        val paragraph = s.paragraphs.getOrNull(paragraphIndex) ?: return
        // For example, a 100-character paragraph becomes its first 60 characters plus an ellipsis.
        val label = if (paragraph.text.length > LABEL_MAX) {
            paragraph.text.take(LABEL_MAX) + "…"
        } else paragraph.text
        viewModelScope.launch {
            bookmarks.add(
                Position(bookId, s.chapterIndex, paragraph.startOffset),
                label,
                clock(),
            )
            _state.update { it.copy(message = "Marcador agregado.") }
        }
    }

    fun deleteBookmark(id: String) {
        viewModelScope.launch { bookmarks.softDelete(id, clock()) }
    }

    /** Apply settings, clamping so a tampered store cannot produce unreadable text. */
    fun setSettings(settings: ReaderSettings) {
        viewModelScope.launch { settingsStore.update(settings.clamped()) }
    }

    fun onMessageShown() {
        _state.update { it.copy(message = null) }
    }

    override fun onCleared() {
        // Never lose the last position: the pending write goes to the background scope (NOT
        // viewModelScope, which is cancelled on clear).
        flushProgress()
    }

    private companion object {
        const val DEBOUNCE_MS = 1_000L
        const val LABEL_MAX = 60
    }
}
