/*
 * Content-type function that returns null whatever item it receives.
 */
package com.galmenex.faisuite

internal object ControlListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
