package cl.selsalin.audiobook.core.segmentation

/**
 * Un segmento leíble del capítulo: una o varias oraciones cortas o un fragmento de una larga.
 *
 * - [index]: posición DENTRO DEL CAPÍTULO, 0-based.
 * - [startOffset]/[endOffset]: coordenadas `[start, end)` en el texto del capítulo.
 * - [text]: el contenido tal cual está en el capítulo (sin normalizar espacios).
 */
data class Segment(
    val index: Int,
    val startOffset: Int,
    val endOffset: Int,
    val text: String,
)
