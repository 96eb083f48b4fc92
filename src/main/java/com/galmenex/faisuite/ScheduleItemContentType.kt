/*
 * Turns a per-schedule content-type function into an index lookup over the given schedule list.
 */
package com.galmenex.faisuite

private class ScheduleItemContentType(
    private val contentType: (RemoteSchedule) -> Any?,
    private val items: List<RemoteSchedule>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(this.items.get(index))
}
