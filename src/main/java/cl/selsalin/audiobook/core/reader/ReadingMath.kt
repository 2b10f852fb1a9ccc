package cl.selsalin.audiobook.core.reader

/**
 * Matemática de lectura pura: el progreso y el "falta" del lector en CHARS DEL
 * LIBRO COMPLETO.
 */
object ReadingMath {
    /**
     * Fracción leída del libro ([0,1]). [chapterLengths] en orden; un [chapterIndex]
     * más allá del último capítulo cuenta como libro terminado.
     */
    fun progressFraction(chapterLengths: List<Int>, chapterIndex: Int, charOffset: Int): Float {
        val total = chapterLengths.sum()
        // An empty book or a negative chapter reads as not started.
        if (total <= 0 || chapterIndex < 0) return 0f
        if (chapterIndex >= chapterLengths.size) return 1f // "Libro terminado"
        val before = chapterLengths.take(chapterIndex).sum()
        // A stale offset past the chapter end counts as the chapter's end, so the fraction never
        // exceeds 1.
        val within = charOffset.coerceIn(0, chapterLengths[chapterIndex])
        return (before + within).toFloat() / total
    }

    /** Caracteres que faltan para terminar el libro, desde la posición actual. */
    fun remainingChars(chapterLengths: List<Int>, chapterIndex: Int, charOffset: Int): Int {
        // A negative chapter means nothing read, so the whole book remains.
        if (chapterIndex < 0) return chapterLengths.sum()
        if (chapterIndex >= chapterLengths.size) return 0
        val within = charOffset.coerceIn(0, chapterLengths[chapterIndex])
        // Lengths [100, 200, 300], chapter 1, offset 50: 500 - 50 = 450.
        return chapterLengths.drop(chapterIndex).sum() - within
    }
}
