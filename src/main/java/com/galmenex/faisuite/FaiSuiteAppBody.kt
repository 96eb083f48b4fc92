/*
 * Renders the main content area by picking one screen from shared MutableState holders: the
 * connection settings, a prompt to connect, chat, scheduler or control. The branches are checked
 * in order, so an open settings screen comes before the pairing check, and the pairing check comes
 * before the selected tab. Callbacks write back into the same holders, which recomposes the body
 * and switches screens. Network work is launched in the supplied coroutine scope, not run inside
 * composition.
 */
package com.galmenex.faisuite

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Every value that the screens read or change is passed in as MutableState. Reading `.value`
 * inside invoke makes Compose recompose this body when a callback writes to it.
 */
private class FaiSuiteAppBody(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val store: ConnectionStore,
    private val scope: CoroutineScope,
    private val api: RemoteApi,
    private val settingsOpenState: MutableState<Boolean>,
    private val settingsState: MutableState<ConnectionSettings>,
    private val monitoringEnabledState: MutableState<Boolean>,
    private val messagesState: MutableState<List<RemoteChatEvent>>,
    private val chatClearedAtState: MutableState<Instant?>,
    private val errorState: MutableState<String>,
    private val tabState: MutableState<AppTab>,
    private val modelState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val scheduleSnapshotState: MutableState<RemoteSchedulerSnapshot>,
) {
    /**
     * The operator lets an instance be called like a composable function, with the scaffold's
     * padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Settings stay on top even when already paired, so the user can re-pair or forget
            // without leaving this screen.
            if (settingsOpenState.value) {
                val settings = settingsState.value
                val monitoring = monitoringEnabledState.value
                // On pairing, the pending settings are replaced with the paired ones and the clear
                // marker and error are reset. On forget, monitoring is switched off first, and
                // settings are then re-read from the cleared store.
                ConnectionScreen(
                    settings = settings,
                    monitoringEnabled = monitoring,
                    onClose = { settingsOpenState.value = false },
                    onPaired = { pairedSettings, pairedMessages, _ ->
                        settingsState.value = pairedSettings
                        messagesState.value = pairedMessages
                        chatClearedAtState.value = null
                        errorState.value = ""
                        settingsOpenState.value = false
                    },
                    onForget = {
                        setMonitoring(context, launcher, store, monitoringEnabledState, false)
                        store.clear()
                        settingsState.value = store.read()
                    },
                    onMonitoringChanged = { enabled ->
                        setMonitoring(context, launcher, store, monitoringEnabledState, enabled)
                    },
                )
            } else if (!settingsState.value.paired) {
                // This is reached only while settings are closed and no connection is paired.
                EmptyConnection(onConnect = { settingsOpenState.value = true })
            } else if (tabState.value == AppTab.Chat) {
                // Loading and error are shared with the scheduler tab. Clearing the log only
                // stamps the current time and empties the local list, with no API call.
                ChatScreen(
                    messages = messagesState.value,
                    model = modelState.value,
                    sending = loadingState.value,
                    error = errorState.value,
                    onSend = { text -> scope.launch { sendChatMessage(text, api, loadingState, errorState, messagesState, chatClearedAtState, modelState) } },
                    onNewSession = {
                        scope.launch {
                            // The session reset is a suspend call, so it runs in the scope and not
                            // during composition.
                            resetChatSession(api, loadingState, errorState, messagesState, chatClearedAtState, modelState)
                        }
                    },
                    onClearLog = {
                        chatClearedAtState.value = Instant.now()
                        messagesState.value = emptyList()
                    },
                )
            } else if (tabState.value == AppTab.Tasks) {
                SchedulerScreen(
                    snapshot = scheduleSnapshotState.value,
                    loading = loadingState.value,
                    error = errorState.value,
                )
            } else {
                // Any tab other than Chat or Tasks falls through to ControlScreen.
                ControlScreen(api)
            }
        }
    }
}
