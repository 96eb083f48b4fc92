/*
 * Turns a per-monitor content-type function into an index lookup over the given monitor list.
 */
package com.galmenex.faisuite

private class MonitorContentType(
    private val contentType: (RemoteMonitor) -> Any?,
    private val items: List<RemoteMonitor>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(this.items.get(index))
}
