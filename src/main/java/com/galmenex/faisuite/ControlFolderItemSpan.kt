/*
 * Adapts a span lambda written per RemoteControl to an index-based form for a lazy grid, finding
 * the control by its index in items.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ControlFolderItemSpan(
    private val span: LazyGridItemSpanScope.(RemoteControl) -> GridItemSpan,
    private val items: List<RemoteControl>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The given scope becomes the receiver of span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
