/*
 * Renders the task list screen from a RemoteSchedulerSnapshot: first the monitors, each with the
 * trigger events matched to it, then the scheduled jobs, each paired with the first run in
 * snapshot.runs that carries its id. Each card gets a TaskState (badge label plus accent color)
 * from a pure helper, monitorState or scheduleState. The monitor card also builds a FrameProgress,
 * either from the monitor's own determinate progress or from the latest matched event's frame
 * range. Event and run lists are used in the order the snapshot gives them, and the first matching
 * entry is treated as the latest. Timestamps arrive as ISO-8601 instant strings and are formatted
 * in the device time zone; when parsing fails, the raw text is shown instead.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Palette aliases taken from FaiVisualTokens; TaskMuted alone is internal, so it is visible to the
 * rest of the module while the others stay private to this file.
 */
private val TaskPrimary = FaiVisualTokens.primary
private val TaskBrand = FaiVisualTokens.brand
private val TaskGreen = FaiVisualTokens.success
private val TaskAmber = FaiVisualTokens.warning
internal val TaskMuted = FaiVisualTokens.muted
private val TaskPanel = FaiVisualTokens.panel
private val TaskBorder = FaiVisualTokens.border
private val TaskError = FaiVisualTokens.error

/**
 * Shows the error text, if any, above the content. The empty placeholder appears only when both
 * lists are empty and no load is running, so during a first load with no data the list holds just
 * the loading line.
 */
@Composable
fun SchedulerScreen(snapshot: RemoteSchedulerSnapshot, loading: Boolean, error: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FaiVisualTokens.background)
            .padding(14.dp),
    ) {
        Text("Tasks", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("SCHEDULER AND MONITORING", color = TaskBrand, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(14.dp))

        if (error.isNotBlank()) {
            Text(
                "Error: $error",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
        }

        if (snapshot.schedules.isEmpty() && snapshot.monitors.isEmpty() && !loading) {
            EmptyTasks()
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Monitors come before schedules; each section, its label included, is left out
                // when its list is empty.
                if (snapshot.monitors.isNotEmpty()) {
                    item {
                        SectionLabel("Remote monitors")
                    }
                    // Keys get a kind prefix so a monitor and a schedule that share an id stay
                    // distinct; duplicate ids inside one list would still give duplicate keys,
                    // which LazyColumn rejects.
                    items(snapshot.monitors, key = { "monitor-${it.id}" }) { monitor ->
                        MonitorCard(monitor = monitor, events = matchingEvents(monitor, snapshot.triggerEvents))
                    }
                }
                if (snapshot.schedules.isNotEmpty()) {
                    item {
                        // Extra top space is added only when a monitors section sits above this
                        // label.
                        SectionLabel("Scheduled jobs", spaceAbove = snapshot.monitors.isNotEmpty())
                    }
                    items(snapshot.schedules, key = { "schedule-${it.id}" }) { schedule ->
                        val run = snapshot.runs.firstOrNull { candidate -> candidate.scheduleId == schedule.id }
                        ScheduleCard(schedule = schedule, run = run)
                    }
                }
                // The loading line is appended after any cards, so existing data stays visible
                // while a refresh runs.
                if (loading) {
                    item {
                        Text(
                            "Checking remote activity…",
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            color = TaskMuted,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bordered placeholder panel used when there is nothing to list.
 */
@Composable
private fun EmptyTasks() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, TaskBorder)
            .background(TaskPanel)
            .padding(16.dp),
    ) {
        Text("No tasks to show", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Scheduled work and render, cache, simulation, or PDG monitors will appear here.",
            color = TaskMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Section header in the brand color with its text uppercased; spaceAbove adds 10dp of top padding
 * to separate it from a preceding section.
 */
@Composable
private fun SectionLabel(text: String, spaceAbove: Boolean = false) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(top = if (spaceAbove) 10.dp else 0.dp, bottom = 2.dp),
        color = TaskBrand,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Monitor card: a 3dp color strip and a badge from monitorState, then one body branch chosen in
 * this order: frame progress, an indeterminate bar for running statuses, a waiting note when no
 * event matched, or a summary of the latest event. Target, update time, output path and up to
 * three recent events follow.
 */
@Composable
private fun MonitorCard(monitor: RemoteMonitor, events: List<RemoteTaskEvent>) {
    // The first matched event, in snapshot order, is treated as the latest one.
    val latest = events.firstOrNull()
    val state = monitorState(monitor, latest)
    // Determinate monitor progress is mapped onto a fixed 100-frame scale: 0.5 gives Frame 50 of
    // 100, while 0.004 rounds to 0 and is raised to Frame 1 of 100 with the percent label still
    // reading 0%. The monitor's own progress takes priority over any frame range in the latest
    // event.
    val monitorProgress =
        monitor.progress
            .takeIf { monitor.determinate }
            ?.let {
                val total = 100
                val current = (it * total).roundToInt().coerceAtLeast(1)
                FrameProgress(current, total, it.toFloat().coerceIn(0f, 1f))
            }
    // Falls back to the latest event's frame range; null leaves the body to the status-based
    // branches below.
    val progress = monitorProgress ?: latest?.let { frameProgress(it) }
    Column(modifier = Modifier.fillMaxWidth().border(1.dp, TaskBorder).background(TaskPanel)) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(state.color))
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(monitor.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(
                        monitorKind(monitor),
                        color = TaskMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.width(10.dp))
                StatusBadge(state.label, state.color)
            }

            Spacer(Modifier.height(12.dp))
            if (progress != null) {
                Text(
                    "Frame ${progress.current} of ${progress.total}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { progress.fraction },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444),
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    "${(progress.fraction * 100).roundToInt()}%",
                    color = TaskMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (
                monitor.status in listOf("queued", "started", "progress", "armed")
            ) {
                // Uses the same running set as monitorState, so a monitor whose badge reads
                // RUNNING or ARMED without progress gets this line; keeping the two lists alike
                // keeps the badge and body consistent.
                Text(
                    "${hostName()} reports this task is running.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                // With no progress value the indicator animates indeterminately, since no fraction
                // is known.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = state.color,
                    trackColor = Color(0xFF444444),
                )
            } else if (latest == null) {
                Text(
                    "Waiting for the first matching ${hostName()} event.",
                    color = TaskMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    latestSummary(latest),
                    color = TaskMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The event's target wins over the monitor's; the row is dropped when both are blank.
            monitorTarget(monitor, latest)?.let {
                Spacer(Modifier.height(10.dp))
                MetadataLine("Target", it)
            }
            if (latest != null) {
                MetadataLine("Updated", formatTaskTime(latest.occurredAtUtc))
                // Uses the event's output path first, else the monitor's; the row is hidden when
                // both are blank.
                val output = latest.outputPath.ifBlank { monitor.outputPath }
                if (output.isNotBlank()) {
                    MetadataLine("Output", output)
                }
            }

            if (events.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "RECENT EVENTS",
                    color = TaskMuted,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(5.dp))
                // Only the first three matched events are listed.
                events.take(3).forEach { event ->
                    EventLine(event)
                }
            }
        }
    }
}

/**
 * Schedule card with a badge from scheduleState. Next shows the formatted due time or, when there
 * is none, the cadence text; Last run and its detail (up to three lines) appear only when a run
 * was paired.
 */
@Composable
private fun ScheduleCard(schedule: RemoteSchedule, run: RemoteRun?) {
    val state = scheduleState(schedule, run)
    Column(modifier = Modifier.fillMaxWidth().border(1.dp, TaskBorder).background(TaskPanel)) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(state.color))
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    schedule.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(10.dp))
                StatusBadge(state.label, state.color)
            }
            Spacer(Modifier.height(9.dp))
            MetadataLine("Next", schedule.nextDueAtUtc?.let(::formatTaskTime) ?: schedule.cadence)
            if (run != null) {
                MetadataLine("Last run", formatTaskTime(run.runAtUtc))
                if (run.detail.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        run.detail,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = TaskMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * The label sits in a fixed 68dp column so values line up across rows; long values wrap to two
 * lines and then ellipsize.
 */
@Composable
private fun MetadataLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = 3.dp)) {
        Text(
            "$label:",
            modifier = Modifier.width(68.dp),
            color = TaskMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * One event row: a color square and a status label from statusColor, then the formatted time.
 */
@Composable
private fun EventLine(event: RemoteTaskEvent) {
    val color = statusColor(event.status)
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(color))
        Spacer(Modifier.width(8.dp))
        Text(
            event.status.uppercase(),
            modifier = Modifier.width(78.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            formatTaskTime(event.occurredAtUtc),
            color = TaskMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Outlined badge whose border and text share the state color.
 */
@Composable
private fun StatusBadge(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier.border(1.dp, color).padding(horizontal = 8.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * current and total feed the Frame x of y text, and fraction feeds the bar and the percent; they
 * are clamped separately, so the two can disagree at the edges.
 */
private data class FrameProgress(val current: Int, val total: Int, val fraction: Float)

/**
 * Badge text plus the accent color shared by a card's strip, badge and progress bar.
 */
private data class TaskState(val label: String, val color: Color)

// Events tied to the monitor by id, or (when unassigned) by target, that happened after the monitor was last updated.
private fun matchingEvents(monitor: RemoteMonitor, events: List<RemoteTaskEvent>): List<RemoteTaskEvent> =
    events.filter { event ->
        (event.monitorId == monitor.id ||
            (event.monitorId.isBlank() && monitor.targetId.isNotBlank() &&
                (event.targetId == monitor.targetId || event.triggerKey.contains(monitor.targetId)))) &&
            occurredAfterMonitorCreated(event.occurredAtUtc, monitor.updatedAtUtc)
    }

/**
 * True when the monitor time is blank, when the event is at or after it (equal instants pass), or
 * when either string fails to parse as an ISO-8601 instant, so bad timestamps keep events visible
 * rather than hiding them.
 */
private fun occurredAfterMonitorCreated(eventTime: String, monitorTime: String): Boolean =
    runCatching {
        monitorTime.isBlank() || !Instant.parse(eventTime).isBefore(Instant.parse(monitorTime))
    }.getOrDefault(true)

/**
 * Order matters: the monitor's own status is checked first, and the latest event's status is used
 * only when the monitor's is not one of the listed values; with neither, the result is UNKNOWN in
 * amber.
 */
private fun monitorState(monitor: RemoteMonitor, latest: RemoteTaskEvent?): TaskState = when {
    monitor.status == "disabled" -> TaskState("DISABLED", TaskMuted)
    monitor.status in listOf("queued", "started", "progress", "armed") ->
        TaskState(if (monitor.status == "armed") "ARMED" else "RUNNING", TaskPrimary)
    monitor.status == "completed" -> TaskState("COMPLETED", TaskGreen)
    monitor.status == "failed" -> TaskState("FAILED", TaskError)
    // The label is the raw status uppercased, CANCELLED or STALE.
    monitor.status in listOf("cancelled", "stale") ->
        TaskState(monitor.status.uppercase(), TaskMuted)
    // The event's status text is shown as it stands, uppercased and colored by statusColor.
    latest != null -> TaskState(latest.status.uppercase(), statusColor(latest.status))
    else -> TaskState("UNKNOWN", TaskAmber)
}

/**
 * Run status is matched by case-insensitive substring in this order, so a status containing both
 * fail and start, such as failed_start, counts as FAILED. Any other status is shown uppercased,
 * cut to 18 characters, in green.
 */
private fun scheduleState(schedule: RemoteSchedule, run: RemoteRun?): TaskState = when {
    !schedule.enabled -> TaskState("DISABLED", TaskMuted)
    run == null -> TaskState("SCHEDULED", TaskAmber)
    run.status.contains("fail", true) || run.status.contains("error", true) ->
        TaskState("FAILED", TaskError)
    run.status.contains("start", true) || run.status.contains("run", true) ->
        TaskState("RUNNING", TaskPrimary)
    else -> TaskState(run.status.uppercase().take(18), TaskGreen)
}

/**
 * Underscores become spaces and only the first letter is capitalized: sim_cache_write gives Sim
 * cache write monitor.
 */
private fun monitorKind(monitor: RemoteMonitor): String =
    "${monitor.operationType.replace("_", " ").replaceFirstChar { it.uppercase() }} monitor"

private fun monitorTarget(monitor: RemoteMonitor, latest: RemoteTaskEvent?): String? =
    latest?.targetId?.takeIf { it.isNotBlank() }
        ?: monitor.targetId.takeIf { it.isNotBlank() }

/**
 * A missing frame yields a full 1 of 1 only for completed events; otherwise, and whenever either
 * range bound is missing, there is no progress. The range may count down: start 10, end 20, frame
 * 15 gives 6 of 11, and start 20, end 10, frame 15 also gives 6 of 11. A frame outside the range,
 * say 5 with 10 to 20, shows Frame 1, while the fraction, from the unclamped -4/11, clamps to 0.
 */
private fun frameProgress(event: RemoteTaskEvent): FrameProgress? {
    val frame = event.frame ?: return when (event.status) {
        "completed" -> FrameProgress(1, 1, 1f)
        else -> null
    }
    val start = event.frameStart ?: return null
    val end = event.frameEnd ?: return null
    val total = abs(end - start) + 1
    val current = if (end >= start) frame - start + 1 else start - frame + 1
    return FrameProgress(
        current = current.coerceIn(1, total),
        total = total,
        fraction = (current.toFloat() / total.toFloat()).coerceIn(0f, 1f),
    )
}

/**
 * Failed events prefer their own error text; unrecognized statuses are echoed back.
 */
private fun latestSummary(event: RemoteTaskEvent): String = when (event.status) {
    "completed" -> "${hostName()} reported the monitored task completed."
    "failed" -> event.error.ifBlank { "${hostName()} reported the monitored task failed." }
    "cancelled" -> "The monitored task was cancelled."
    else -> "Latest event: ${event.status}."
}

/**
 * Matches exact, case-sensitive values only; any other status, including progress or queued, gets
 * the muted color.
 */
private fun statusColor(status: String): Color = when (status) {
    "completed" -> TaskGreen
    "failed" -> TaskError
    "started" -> TaskPrimary
    else -> TaskMuted
}

/**
 * Formats as abbreviated month, day and 24-hour time, without the year, in the device zone and
 * default locale. Text that does not parse is returned unchanged, and blank text becomes Not
 * available.
 */
private fun formatTaskTime(value: String): String =
    runCatching {
        Instant.parse(value)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
    }.getOrDefault(value.ifBlank { "Not available" })

/**
 * Strips a fixed prefix from the product name; if nothing remains, the full name is used.
 */
private fun hostName(): String =
    ProductProfile.name.removePrefix("fAI Remote for ").ifBlank { ProductProfile.name }
