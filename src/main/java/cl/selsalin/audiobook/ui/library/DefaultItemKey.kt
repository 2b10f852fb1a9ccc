/*
 * Key function that returns null for every item, so it supplies no custom key.
 */
package cl.selsalin.audiobook.ui.library

object DefaultItemKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
