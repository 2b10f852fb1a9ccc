/*
 * Maps an index to its item's content type by applying the stored lambda.
 */
package cl.selsalin.audiobook.ui.library

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
