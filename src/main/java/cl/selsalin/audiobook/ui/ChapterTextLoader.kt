package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.AppContainer
import cl.selsalin.audiobook.core.model.Chapter

/**
 * Carga el texto de un capítulo mediante `AppContainer.chapterText`.
 */
internal class ChapterTextLoader(private val container: AppContainer) : suspend (@JvmSuppressWildcards Chapter) -> String? {
    /**
     * Loads the chapter text again on each call; this class keeps no cache.
     */
    override suspend operator fun invoke(chapter: Chapter): String? = container.chapterText(chapter)
}
