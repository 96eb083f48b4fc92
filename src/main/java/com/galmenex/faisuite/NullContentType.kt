/*
 * A function object that ignores any argument and always returns null.
 */
package com.galmenex.faisuite

private object NullContentType : ((Any) -> Any?) {
    override fun invoke(it: Any) = null
}
