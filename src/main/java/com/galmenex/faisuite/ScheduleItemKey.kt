/*
 * Maps a list index to that schedule's key using the supplied key function.
 */
package com.galmenex.faisuite

private class ScheduleItemKey(
    private val key: (RemoteSchedule) -> String,
    private val items: List<RemoteSchedule>
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(this.items.get(index))
}
