package com.galmenex.faisuite

private object NullItemKey : ((Any?) -> Any?) {
    override fun invoke(it: Any?) = null
}
