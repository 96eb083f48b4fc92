/*
 * Turns a per-item key function into an index-based one over items.
 */
package com.galmenex.faisuite

import kotlin.jvm.internal.Lambda

class ChatItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
