/*
 * Runs a single-activity Compose app that pairs a phone with a remote workstation and then offers
 * a chat console, a polled scheduler view and an optional control screen behind a bottom tab bar.
 * FaiSuiteApp holds the screen state in remembered values and loads data from a LaunchedEffect
 * keyed on the selected tab and the pairing flag, passing results to the screens as plain values
 * and callbacks. ConnectionScreen scans and pairs on its own and reports success through onPaired,
 * which persists the settings before the tabs load. Background alerts go through setMonitoring,
 * which may ask for the notification permission before starting the foreground service. Clearing
 * the chat happens only on the phone: a clearedAt instant hides older events through
 * visibleChatEvents.
 */
package com.galmenex.faisuite

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Builds one ConnectionStore from the activity and hands it to the composable tree, where
 * FaiSuiteApp keeps the screen state.
 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { FaiSuiteApp(ConnectionStore(this)) }
  }
}

/**
 * The selected value is a LaunchedEffect key in FaiSuiteApp, so switching tabs cancels the
 * previous tab's load or polling loop and starts the new tab's work.
 */
enum class AppTab { Chat, Tasks, Control }

@Composable
fun FaiSuiteApp(store: ConnectionStore) {
  val context = LocalContext.current
  // remember keeps one RemoteApi across recompositions, so currentModel and anything else it holds
  // between calls persist while this composable stays in the composition.
  val api = remember { RemoteApi(store, ControlIconCache(context)) }
  val coroutine = rememberCoroutineScope()
  // Read from the store only once; after that the value changes only in onPaired and onForget,
  // which also write the store.
  var settings by remember { mutableStateOf(store.read()) }
  var tab by remember { mutableStateOf(AppTab.Chat) }
  var showConnection by remember { mutableStateOf(false) }
  var messages by remember { mutableStateOf<List<RemoteChatEvent>>(emptyList()) }
  var model by remember { mutableStateOf("") }
  // Time of the last clear or new session; visibleChatEvents hides events at or before it, and
  // null shows every event.
  var clearedAt by remember { mutableStateOf<Instant?>(null) }
  // An empty snapshot with four empty lists, used at start and restored on forget.
  var schedulerSnapshot by remember { mutableStateOf(RemoteSchedulerSnapshot(emptyList(), emptyList(), emptyList(), emptyList())) }
  var loading by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  // Kept as a MutableState object so the top-level setMonitoring can write it, while monitoring
  // below reads and writes the same state through delegation.
  val monitoringState = remember { mutableStateOf(store.monitoringEnabled()) }
  var monitoring by monitoringState
  // Completes the enable that setMonitoring deferred while it asked for permission; on denial the
  // monitoring flag stays off and the reason shows as the shared error.
  val permissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    if (granted) {
      store.setMonitoringEnabled(true)
      context.startForegroundService(Intent(context, SchedulerNotificationService::class.java))
      monitoring = true
    } else {
      error = "Android notifications are required for background Scheduler alerts."
    }
  }
  // Local wrapper that captures context, launcher, store and state, so screens pass only the
  // wanted Boolean.
  fun setMonitoring(enabled: Boolean) {
    setMonitoring(context, permissionLauncher, store, monitoringState, enabled)
  }

  // A change of either key cancels the running block, including the endless Tasks loop, and starts
  // a fresh one.
  LaunchedEffect(tab, settings.paired) {
    // While unpaired nothing is fetched and loading and error keep their current values.
    if (!settings.paired) return@LaunchedEffect
    // A tab chosen while the connection screen is open loads once that screen closes.
    snapshotFlow { showConnection }.first { !it }
    // loading and error are shared by all tabs, so the Chat status bar can show an error raised by
    // a scheduler poll.
    loading = true
    error = ""
    when (tab) {
      AppTab.Chat -> {
        try {
          // Every visit to the Chat tab refetches the whole chat and then hides events older than
          // clearedAt.
          messages = visibleChatEvents(api.initializedChat(), clearedAt)
          model = api.currentModel
        } catch (err: CancellationException) {
          // A load cancelled by a tab or pairing change reports nothing into the next tab's state.
          throw err
        } catch (err: Exception) {
          error = err.message ?: "Remote connection failed."
        } finally {
          loading = false
        }
      }
      AppTab.Tasks -> {
        // Poll the scheduler every 10 seconds while the Tasks tab is shown.
        while (true) {
          try {
            schedulerSnapshot = api.scheduler()
            // A successful poll clears an earlier error, so the status recovers without leaving
            // the tab.
            error = ""
          } catch (err: CancellationException) {
            throw err
          } catch (err: Exception) {
            error = err.message ?: "Remote connection failed."
          } finally {
            // Only the first round changes loading from true to false; later rounds replace the
            // snapshot while loading stays false.
            loading = false
          }
          // delay suspends, so a tab or pairing change cancels the loop here or inside
          // api.scheduler() and never mid-assignment.
          delay(10_000)
        }
      }
      else -> loading = false
    }
  }
  FaiVisualTheme {
    Scaffold(
      topBar = {
        FaiTopBar { showConnection = true }
      },
      bottomBar = {
        FaiBottomBar(tab) { tab = it }
      },
    ) { padding ->
      if (settings.paired || showConnection) {
        // The content area is shown when paired or while the connection screen is requested, so an
        // unpaired user can reach pairing from EmptyConnection or the top bar.
        Box(Modifier.padding(padding).fillMaxSize()) {
          if (showConnection) {
            // onPaired sets settings before it clears showConnection; when pairing flips paired to
            // true the effect restarts, and its wait on showConnection ends right after. It also
            // seeds messages with the chat fetched during pairing and resets clearedAt so all of
            // it shows. onForget wipes the store and re-reads it, giving unpaired settings, and
            // empties every cached view.
            ConnectionScreen(
              settings = settings,
              monitoringEnabled = monitoring,
              onClose = { showConnection = false },
              onPaired = { out, initial, code ->
                settings = out
                store.write(out)
                store.refreshControlToken(code)
                messages = initial
                clearedAt = null
                showConnection = false
              },
              onForget = {
                store.clear()
                settings = store.read()
                showConnection = false
                messages = emptyList()
                clearedAt = null
                schedulerSnapshot = RemoteSchedulerSnapshot(emptyList(), emptyList(), emptyList(), emptyList())
                error = ""
              },
              onMonitoringChanged = { setMonitoring(it) },
            )
          } else {
            when (tab) {
              // onSend reloads the whole chat instead of appending, so the reply and any progress
              // events come from the remote list; loading also acts as the sending flag that locks
              // the buttons.
              AppTab.Chat -> ChatScreen(
                messages = messages,
                model = model,
                sending = loading,
                error = error,
                onSend = { value ->
                  coroutine.launch {
                    loading = true
                    error = ""
                    try {
                      api.send(value)
                      messages = visibleChatEvents(api.initializedChat(), clearedAt)
                      model = api.currentModel
                    } catch (err: Exception) {
                      error = err.message ?: "Remote connection failed."
                    } finally {
                      loading = false
                    }
                  }
                },
                onNewSession = {
                  coroutine.launch {
                    loading = true
                    error = ""
                    try {
                      api.resetChat()
                      // clearedAt is set only after resetChat succeeds, so a failed reset leaves
                      // the log as it was; Clear log below hides the same events but makes no
                      // remote call.
                      clearedAt = Instant.now()
                      messages = emptyList()
                      error = ""
                    } catch (err: Exception) {
                      error = err.message ?: "Remote connection failed."
                    } finally {
                      loading = false
                    }
                  }
                },
                onClearLog = {
                  clearedAt = Instant.now()
                  messages = emptyList()
                  error = ""
                },
              )
              // Shows whatever snapshot the polling loop last stored, so an error leaves the
              // previous snapshot on screen.
              AppTab.Tasks -> SchedulerScreen(
                snapshot = schedulerSnapshot,
                loading = loading,
                error = error,
              )
              // ControlScreen gets the api itself; the tab effect only clears loading for this
              // tab.
              AppTab.Control -> ControlScreen(
                api = api,
              )
            }
          }
        }
      } else {
        // Reached only when unpaired and the connection screen is closed.
        EmptyConnection { showConnection = true }
      }
    }
  }
}

/**
 * On API 33 and above, if POST_NOTIFICATIONS is missing, enabling only launches the permission
 * request and returns, and the launcher callback in FaiSuiteApp finishes the enable. Disabling
 * never asks for permission. Otherwise it saves the flag, starts or stops
 * SchedulerNotificationService, and mirrors the flag into monitoringState.
 */
fun setMonitoring(
  context: Context,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  store: ConnectionStore,
  monitoringState: MutableState<Boolean>,
  enabled: Boolean,
) {
  // POST_NOTIFICATIONS became a runtime permission in API 33, so below that the check is skipped
  // and the service starts at once.
  if (enabled && Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
      Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED
  ) {
    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    return
  }
  store.setMonitoringEnabled(enabled)
  if (enabled) {
    context.startForegroundService(Intent(context, SchedulerNotificationService::class.java))
  } else {
    context.stopService(Intent(context, SchedulerNotificationService::class.java))
  }
  // The UI flag changes last, after the store and the service, so the button label follows the
  // real outcome.
  monitoringState.value = enabled
}

/**
 * The Settings action does not navigate on its own; the caller opens the connection screen.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun FaiTopBar(onSettings: () -> Unit) {
  CenterAlignedTopAppBar(
    title = { Text(ProductProfile.name) },
    actions = {
      TextButton(onClick = onSettings) { Text("Settings") }
    },
  )
}

/**
 * Each button gets weight 1, so the tabs share the width evenly, and the Control tab appears only
 * when ProductProfile.controlEnabled is true.
 */
@Composable
fun FaiBottomBar(selected: AppTab, onSelect: (AppTab) -> Unit) {
  Row(
    Modifier.fillMaxWidth().background(Color(0xFF282828)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    AppTabButton(selected == AppTab.Chat, "Chat", {  }, { onSelect(AppTab.Chat) }, Modifier.weight(1f))
    AppTabButton(selected == AppTab.Tasks, "Tasks", {  }, { onSelect(AppTab.Tasks) }, Modifier.weight(1f))
    if (ProductProfile.controlEnabled) AppTabButton(selected == AppTab.Control, "Controls", {  }, { onSelect(AppTab.Control) }, Modifier.weight(1f))
  }
}

/**
 * The 2 dp strip at the top marks the selected tab; unselected tabs draw it transparent, so all
 * labels stay at the same height.
 */
@Composable
private fun AppTabButton(
  selected: Boolean,
  label: String,
  icon: @Composable () -> Unit,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.fillMaxWidth().height(2.dp).background(if (selected) FaiVisualTokens.primary else Color.Transparent))
    Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      icon()
      Text(label, color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
  }
}

/**
 * All five shape sizes use zero corner radius, so every Material component that reads theme shapes
 * gets square corners.
 */
@Composable
fun FaiVisualTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = cockpitColors(), shapes = Shapes(RoundedCornerShape(0.dp), RoundedCornerShape(0.dp), RoundedCornerShape(0.dp), RoundedCornerShape(0.dp), RoundedCornerShape(0.dp)), content = content)
}

/**
 * Built from FaiVisualTokens plus fixed text colors; roles not listed here keep the
 * darkColorScheme defaults.
 */
private fun cockpitColors() = darkColorScheme(
  primary = FaiVisualTokens.primary,
  onPrimary = Color(0xFFF4F4F4),
  background = FaiVisualTokens.background,
  onBackground = Color(0xFFF0F0F0),
  surface = FaiVisualTokens.surface,
  onSurface = Color(0xFFF0F0F0),
  surfaceVariant = FaiVisualTokens.surfaceVariant,
  onSurfaceVariant = Color(0xFFC8C8C8),
  error = FaiVisualTokens.error,
)

@Composable
internal fun EmptyConnection(onConnect: () -> Unit) {
  Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    Text("Connect this phone", style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(10.dp))
    Text("Pair from ${ProductProfile.name} on your Windows workstation.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(18.dp))
    OutlinedButton(onClick = onConnect) { Text("Connect") }
  }
}

/**
 * Holds only the draft text and scroll position; messages, sending and error come from
 * FaiSuiteApp, and every action goes back through the callbacks.
 */
@Composable
fun ChatScreen(
  messages: List<RemoteChatEvent>,
  model: String,
  sending: Boolean,
  error: String,
  onSend: (String) -> Unit,
  onNewSession: () -> Unit,
  onClearLog: () -> Unit,
) {
  var text by remember { mutableStateOf("") }
  val listState = rememberLazyListState()
  // Keyed on the count, so a reload with the same number of events does not scroll; an empty list
  // is skipped because lastIndex would be -1.
  LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }
  Column(Modifier.fillMaxSize().background(FaiVisualTokens.background).padding(10.dp)) {
    Column(Modifier.weight(1f).fillMaxWidth().border(1.dp, FaiVisualTokens.border).background(FaiVisualTokens.console)) {
      Row(Modifier.fillMaxWidth().background(Color(0xFF292929)).padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onNewSession, enabled = !sending) { Text("New session") }
        TextButton(onClearLog, enabled = !sending) { Text("Clear log") }
      }
      LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Role "progress" uses the compact style and "user" gets the USER label; any other role,
        // unknown ones included, shows as AGENT.
        items(messages) { message ->
          if (message.role == "progress") {
            ProgressMessage(content = message.content, timestamp = message.timestamp)
          } else {
            ChatMessage(
              label = if (message.role == "user") "USER" else "AGENT",
              content = message.content,
              timestamp = message.timestamp,
              isUser = message.role == "user",
            )
          }
        }
      }
    }
    Spacer(Modifier.height(8.dp))
    Text("Prompt", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(5.dp))
    Row(verticalAlignment = Alignment.Bottom) {
      OutlinedTextField(
        text,
        { text = it },
        Modifier.weight(1f),
        maxLines = 4,
        minLines = 2,
        colors = OutlinedTextFieldDefaults.colors(
          focusedContainerColor = FaiVisualTokens.console,
          unfocusedContainerColor = FaiVisualTokens.console,
          disabledContainerColor = FaiVisualTokens.console,
          focusedBorderColor = FaiVisualTokens.primary,
          unfocusedBorderColor = FaiVisualTokens.border,
          cursorColor = FaiVisualTokens.primary,
        ),
      )
      Spacer(Modifier.width(8.dp))
      // The click handler checks the same conditions as enabled, then clears the draft at once,
      // before the send finishes, so a failed send does not bring the text back.
      Button(onClick = { if (text.isNotBlank() && !sending) { onSend(text); text = "" } }, enabled = text.isNotBlank() && !sending, shape = RoundedCornerShape(0.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF414141), contentColor = Color(0xFFEEEEEE), disabledContainerColor = Color(0xFF353535), disabledContentColor = Color(0xFF888888))) { Text("Send") }
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth().border(1.dp, FaiVisualTokens.border).background(Color(0xFF292929)).padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      // Connected is inferred from an empty error string, not from a live check, so an error from
      // any tab shows Disconnected until something clears it.
      val connected = error.isBlank()
      Text(if (connected) "Connected" else "Disconnected", color = if (connected) FaiVisualTokens.success else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
      Text("Model: ${model.ifBlank { "—" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
      Text("Error: ${if (connected) "none" else error}", Modifier.weight(1f), color = if (connected) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
  }
}

// Events with an unparseable timestamp stay visible after a clear.
internal fun visibleChatEvents(events: List<RemoteChatEvent>, clearedAt: Instant?): List<RemoteChatEvent> {
  // Nothing cleared yet, so the list is returned as given.
  if (clearedAt == null) return events
  // Keeps events strictly after clearedAt: with clearedAt at 12:00:00Z an event stamped 12:00:00Z
  // is hidden and one at 12:00:01Z stays.
  return events.filter { event -> runCatching { Instant.parse(event.timestamp).isAfter(clearedAt) }.getOrDefault(true) }
}

/**
 * The header is the bold label plus " · HH:mm" when the timestamp parses, and the content goes on
 * the next line; user messages get the primary accent bar.
 */
@Composable
internal fun ChatMessage(label: String, content: String, timestamp: String, isUser: Boolean) {
  val time = formatMessageTime(timestamp)
  val accent = if (isUser) FaiVisualTokens.primary else Color(0xFF555555)
  ConsoleLine(accent) {
    Text(
      buildAnnotatedString {
        withStyle(SpanStyle(color = if (isUser) FaiVisualTokens.primaryBright else Color(0xFFE7E7E7), fontWeight = FontWeight.Bold)) { append(label) }
        if (time.isNotBlank()) append(" · $time")
        append("\n$content")
      },
      color = MaterialTheme.colorScheme.onSurface,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

/**
 * Strips the "[Processing: " prefix and the "]" suffix on their own, so "[Processing: indexing]"
 * shows "indexing" and text missing either end keeps that end.
 */
@Composable
internal fun ProgressMessage(content: String, timestamp: String) {
  val time = formatMessageTime(timestamp)
  ConsoleLine(Color(0xFF777777)) {
    Text(
      buildAnnotatedString {
        withStyle(SpanStyle(color = Color(0xFFD0D0D0), fontWeight = FontWeight.Bold)) { append("Progress") }
        if (time.isNotBlank()) append(" · $time")
        append("\n${content.removePrefix("[Processing: ").removeSuffix("]")}")
      },
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

/**
 * The IntrinsicSize.Min height gives the row the text's height, so the 1 dp accent bar's
 * fillMaxHeight has a bounded height to fill inside the lazy list.
 */
@Composable
private fun ConsoleLine(accent: Color, content: @Composable () -> Unit) {
  Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Box(Modifier.width(1.dp).fillMaxHeight().background(accent))
    Box(Modifier.weight(1f).padding(start = 9.dp), contentAlignment = Alignment.TopStart) { content() }
  }
}

/**
 * Parses an ISO-8601 instant, converts it to the device's zone and formats a 24-hour time, so a
 * time of 14:05:30Z in a UTC+2 zone gives "16:05". A parse failure returns an empty string, and
 * callers then leave out the time.
 */
private fun formatMessageTime(timestamp: String): String =
  runCatching {
    Instant.parse(timestamp)
      .atZone(ZoneId.systemDefault())
      .format(DateTimeFormatter.ofPattern("HH:mm"))
  }.getOrDefault("")

/**
 * Uses its own remembered ConnectionStore and RemoteApi; a successful pairing reaches the app only
 * through onPaired, and scan or pairing outcomes show in the status text.
 */
@Composable
fun ConnectionScreen(
  settings: ConnectionSettings,
  monitoringEnabled: Boolean,
  onClose: () -> Unit,
  onPaired: (ConnectionSettings, List<RemoteChatEvent>, String?) -> Unit,
  onForget: () -> Unit,
  onMonitoringChanged: (Boolean) -> Unit,
) {
  val context = LocalContext.current
  val store = remember { ConnectionStore(context) }
  val api = remember { RemoteApi(store, ControlIconCache(context)) }
  // Created once per composition, limited to QR codes, and with auto-zoom on.
  val scanner = remember {
    GmsBarcodeScanning.getClient(
      context,
      GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build(),
    )
  }
  val coroutine = rememberCoroutineScope()
  // A blank stored name falls back to a default, so Pair can be enabled without typing one.
  var deviceName by remember { mutableStateOf(settings.deviceName.ifBlank { "Android phone" }) }
  var uri by remember { mutableStateOf("") }
  var status by remember { mutableStateOf("") }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("Remote", style = MaterialTheme.typography.headlineSmall)
    Text("Scan the ${ProductProfile.name} pairing QR code on Windows. Tailscale provides the private route; fAI pairs this specific phone.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tailscale.ipn"))) }) { Text("Get Tailscale") }
    OutlinedTextField(deviceName, { deviceName = it }, Modifier.fillMaxWidth(), label = { Text("Device name") })
    // The scan runs asynchronously; its success, cancel and failure listeners each set the status,
    // and a null or blank raw value leaves uri empty so Pair stays disabled.
    OutlinedButton(onClick = {
      status = "Opening QR scanner…"
      scanner.startScan()
        .addOnSuccessListener { barcode ->
          uri = barcode.rawValue?.trim().orEmpty()
          status = if (uri.isBlank()) "That QR code did not contain a pairing link." else "Pairing link scanned."
        }
        .addOnCanceledListener { status = "QR scan cancelled." }
        .addOnFailureListener { status = "Could not scan the pairing QR code." }
    }, Modifier.fillMaxWidth()) { Text("Scan QR code") }
    OutlinedTextField(uri, { uri = it }, Modifier.fillMaxWidth(), label = { Text("Pairing link") }, minLines = 4)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      OutlinedButton({
        // runCatching covers both the pairing and the first chat fetch, so a failure in either
        // shows its message and onPaired is not called; the returned controlToken is passed on for
        // refreshControlToken.
        coroutine.launch {
          runCatching {
            val out = api.pair(uri, deviceName)
            onPaired(out, api.initializedChat(), out.controlToken)
          }.onFailure { status = it.message ?: "Pairing failed." }
        }
      }, enabled = uri.isNotBlank() && deviceName.isNotBlank()) { Text("Pair") }
      // Forget is offered only for an already paired connection.
      if (settings.paired) TextButton(onForget) { Text("Forget") }
      TextButton(onClose) { Text("Close") }
    }
    if (settings.paired) {
      Text("Scheduler alerts", style = MaterialTheme.typography.titleMedium)
      Text("When enabled, the app keeps a visible monitoring service running and alerts this phone about Scheduler events you subscribed to.", color = MaterialTheme.colorScheme.onSurfaceVariant)
      // Asks for the opposite of the current flag; on a permission prompt the label changes only
      // after the user grants it.
      OutlinedButton({ onMonitoringChanged(!monitoringEnabled) }) {
        Text(if (monitoringEnabled) "Stop monitoring" else "Start monitoring")
      }
    }
    // Status is empty until a scan or a failed pairing sets it, and it stays after Close while the
    // screen remains composed.
    if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
  }
}
