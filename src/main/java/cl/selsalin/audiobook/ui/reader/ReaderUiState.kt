package cl.selsalin.audiobook.ui.reader

import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.core.model.Chapter
import cl.selsalin.audiobook.core.reader.Paragraph
import cl.selsalin.audiobook.core.settings.ReaderSettings
import cl.selsalin.audiobook.core.speech.NarrationError

/**
 * Estado de UI del lector: capítulos, párrafos del capítulo actual, marcadores, ajustes,
 * estado de la narración y datos de las pestañas Leer/Escuchar.
 */
data class ReaderUiState(
    val loading: Boolean = true,
    val error: String? = null,

    val title: String = "",
    val chapters: List<Chapter> = emptyList(),
    val chapterIndex: Int = 0,
    val paragraphs: List<Paragraph> = emptyList(),
    val chapterError: String? = null,

    /** Párrafo al que la pantalla debe desplazarse (null = ninguno). */
    val scrollTo: Int? = null,

    val bookmarks: List<Bookmark> = emptyList(),
    val settings: ReaderSettings = ReaderSettings(),

    /** Mensaje breve no modal (snackbar). */
    val message: String? = null,

    /** Párrafo que se está **narrando** ahora; `null` = no narración. */
    val narratedParagraph: Int? = null,

    /**
     * - [following]: seguir la narración (anclar el scroll al párrafo narrado).
     * - [narrating]: la narración está en curso.
     * - [hasNarration]: hay narración disponible.
     */
    val following: Boolean = false,
    val narrating: Boolean = false,
    val hasNarration: Boolean = false,

    /** Título del capítulo a narrar. */
    val narrationChapterTitle: String? = null,

    /** Error de narración puntual. */
    val narrationError: NarrationError? = null,

    // ---- Pestañas Leer/Escuchar ----
    val mode: BookMode = BookMode.LEER,
    val author: String? = null,
    val coverPath: String? = null,
    val otherPlaying: OtherPlaying? = null,
    val chapterFraction: Float = 0f,
    val bookFraction: Float = 0f,
    val remaining: String = "",
    val positionChapter: Int = 0,
)
