/*
 * Turns a per-item content type function into an index-based one by looking the item up in items.
 */
package com.galmenex.faisuite

import kotlin.jvm.internal.Lambda

class ChatItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
