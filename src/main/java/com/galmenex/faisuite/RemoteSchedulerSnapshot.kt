/*
 * Bundles schedules, runs, monitors and trigger events into one value-equal data class.
 */
package com.galmenex.faisuite

data class RemoteSchedulerSnapshot(val schedules: List<RemoteSchedule>, val runs: List<RemoteRun>, val monitors: List<RemoteMonitor>, val triggerEvents: List<RemoteTaskEvent>)
