package com.galmenex.faisuite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class SchedulerSectionLabel(
    private val snapshot: RemoteSchedulerSnapshot
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(381381672, changed, -1, "com.galmenex.faisuite.SchedulerScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksScreen.kt:62)")
            }
            SectionLabel("Scheduled tasks", snapshot.monitors.isNotEmpty(), composer, 6, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
