/*
 * Maps a list index to that monitor's key using the supplied key function.
 */
package com.galmenex.faisuite

private class MonitorItemKey(
    private val key: (RemoteMonitor) -> String,
    private val items: List<RemoteMonitor>
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(this.items.get(index))
}
