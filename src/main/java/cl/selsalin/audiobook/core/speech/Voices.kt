package cl.selsalin.audiobook.core.speech

/**
 * Lógica pura sobre las voces expuestas al selector. Sin dependencias de
 * Android para poder probarse en unit test.
 */
object Voices {

    /**
     * Orden del selector: primero las del idioma del libro (base) y después el resto,
     * todo alfabético. Las voces que necesitan red se excluyen.
     * [bookLanguage] null → orden solo alfabético.
     */
    fun ordered(voices: List<Voice>, bookLanguage: String?): List<Voice> {
        // Only the base part before '-' is compared, lowercased, so "es-CL" and "ES" both match
        // "es". False sorts before true, so matching voices come first. With a null book every key
        // is true and the order falls to name alone.
        val book = bookLanguage?.substringBefore('-')?.lowercase()
        return voices
            .filterNot { it.needsNetwork }
            .sortedWith(
                compareBy<Voice> { it.language.substringBefore('-').lowercase() != book }
                    .thenBy { it.name }
            )
    }

    /**
     * Varias voces pueden compartir el mismo nombre de display, así que el usuario no
     * las distinguiría en el dropdown. Se desambiguan por posición estable dentro del
     * grupo —vía sufijo "voz N"—. Los ids se ordenan, por lo que la asignación es
     * determinista.
     */
    fun labeled(voices: List<Voice>): List<Voice> {
        val idsByName = voices.groupBy { it.name }
            .mapValues { (_, group) -> group.map { it.id }.sorted() }
        return voices.map { v ->
            val ids = idsByName.getValue(v.name)
            if (ids.size >= 2) {
                // For example, ids "b" and "a" both named "Ana" become "Ana · voz 2" and "Ana ·
                // voz 1". A name held by one voice is kept unchanged.
                v.copy(name = "${v.name} \u00b7 voz ${ids.indexOf(v.id) + 1}")
            } else {
                v
            }
        }
    }
}
