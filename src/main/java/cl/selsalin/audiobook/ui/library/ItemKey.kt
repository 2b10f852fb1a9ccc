/*
 * Maps an index to its item's key by applying the stored lambda.
 */
package cl.selsalin.audiobook.ui.library

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
