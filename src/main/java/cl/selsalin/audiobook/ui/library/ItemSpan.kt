package cl.selsalin.audiobook.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The parameter named span is the grid scope; this.span is the stored lambda being called.
     */
    override fun invoke(span: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(span, items[index])
    }
}
