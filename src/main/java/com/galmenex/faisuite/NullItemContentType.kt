package com.galmenex.faisuite

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: every item maps to null.
class NullItemContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    /**
     * Ignores its argument, so all items share one content type and any item can reuse another's
     * composition.
     */
    override fun invoke(item: Any?): Void? = null

    /**
     * One shared instance, exposed as a static field for Java callers.
     */
    companion object {
        @JvmField
        val INSTANCE = NullItemContentType()
    }
}
