package cl.selsalin.audiobook.core.reader

/**
 * Un párrafo del libro para la VISTA del lector.
 *
 * No es la segmentación del MOTOR (`Segmenter`): son los párrafos del texto,
 * convertidos en bloques para mostrar.
 *
 * - [index]: índice del párrafo dentro del capítulo.
 * - [startOffset]: offset de inicio del párrafo en el texto del capítulo.
 * - [text]: el párrafo tal cual, con sus espacios internos.
 */
data class Paragraph(
    val index: Int,
    val startOffset: Int,
    val text: String,
)
