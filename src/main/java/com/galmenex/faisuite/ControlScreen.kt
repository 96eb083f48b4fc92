/*
 * Shows remote controls fetched from RemoteApi, filtered by tab and hidden set, either as a one-
 * or two-column list or as a single-column grid grouped by subcategory. Each piece of screen state
 * is kept as a named MutableState so the launch, toggle and submit action objects can read and
 * write the same values the composable observes. One effect reloads the manifest and caches
 * missing icons on first composition and on every Refresh, while a second polls the manifest every
 * two seconds. A non-null pending control opens a name form whose Confirm goes through the same
 * shared state, and cached icon files are decoded again whenever iconEpoch changes.
 */
package com.galmenex.faisuite

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ControlScreen(api: RemoteApi) {
    val context = LocalContext.current
    // Keyed on the context, so a new context builds a new ControlPreferences, while favorites,
    // hidden and folder mode are read from it only on first composition.
    val preferences = remember(context) { ControlPreferences(context) }
    val scope = rememberCoroutineScope()
    // The manifest starts with mode "UNKNOWN" and no controls, so the list stays empty until a
    // fetch succeeds.
    val manifestDelegate = remember { mutableStateOf(RemoteControlManifest(ProductProfile.id, "UNKNOWN", emptyList())) }
    var manifest by manifestDelegate
    var tab by remember { mutableStateOf(ControlTab.Add) }
    val favoritesDelegate = remember { mutableStateOf(preferences.favorites()) }
    val favorites by favoritesDelegate
    val hiddenDelegate = remember { mutableStateOf(preferences.hidden()) }
    val hidden by hiddenDelegate
    val showHiddenDelegate = remember { mutableStateOf(false) }
    var showHidden by showHiddenDelegate
    var folderMode by remember { mutableStateOf(preferences.folderMode()) }
    val statusDelegate = remember { mutableStateOf("Loading ${ProductProfile.name} controls…") }
    var status by statusDelegate
    // The counter is only a key for the LaunchedEffect below, and bumping it cancels a running
    // load and starts a new one.
    var refreshCount by remember { mutableStateOf(0) }
    val pendingDelegate = remember { mutableStateOf<RemoteControl?>(null) }
    var pending by pendingDelegate
    val entityNameDelegate = remember { mutableStateOf("") }
    var entityName by entityNameDelegate
    val collectionNameDelegate = remember { mutableStateOf("Collection") }
    var collectionName by collectionNameDelegate
    val iconEpochDelegate = remember { mutableStateOf(0) }
    var iconEpoch by iconEpochDelegate
    LaunchedEffect(refreshCount) {
        try {
            manifest = api.controls()
            status = "${ProductProfile.name} context: ${manifest.mode}"
            // Re-fetch the manifest until the icon hashes settle, at most eight passes.
            var cached = api.cacheMissingControlIcons(manifest)
            var passes = 0
            while (true) {
                // Bumping the epoch changes the remember key in controlCell, so bitmaps are
                // decoded again from the freshly cached files.
                if (cached > 0) iconEpoch += 1
                val refetched = api.controls()
                // The hash lists are compared in order, so a reordered manifest counts as changed.
                val unchanged = manifest.controls.map { it.iconHash } == refetched.controls.map { it.iconHash }
                manifest = refetched
                passes += 1
                // Example: the first caching call stores 3 icons, the refetch is unchanged but
                // cached is 3 so the loop continues, the next caching call returns 0, and the
                // second pass breaks with passes at 2.
                if ((unchanged && cached == 0) || passes >= 8) break
                cached = api.cacheMissingControlIcons(manifest)
            }
        } catch (error: Exception) {
            // A failure here, from fetching or caching, keeps whatever manifest was last assigned
            // and shows only the message.
            status = error.message ?: "Control manifest unavailable."
        }
    }
    // Poll the manifest every two seconds to pick up context changes
    // while the screen is in composition.
    LaunchedEffect(api) {
        while (isActive) {
            delay(2_000)
            try {
                val fresh = api.controls()
                // This relies on the manifest's equals, and the poll never caches icons, so new
                // icons wait for a Refresh.
                if (fresh != manifest) {
                    manifest = fresh
                    status = "${ProductProfile.name} context: ${manifest.mode}"
                }
            } catch (error: Exception) {
                // A failed poll keeps looping, and its message stays until a later fetch returns a
                // different manifest.
                status = error.message ?: "Control context refresh failed."
            }
        }
    }
    // The cell of one control, the same in the list and the folder grid.
    val controlCell: @Composable (RemoteControl) -> Unit = { control ->
        val favorite = control.id in favoritesDelegate.value
        val hidden = control.id in hiddenDelegate.value
        val iconFile = api.cachedControlIcon(control)
        // Decoded again only when the icon epoch or the icon hash changes
        val iconBitmap = iconFile?.let { file ->
            remember(iconEpochDelegate.value, control.iconHash) {
                // decodeFile returns null for an unreadable file, which also falls back to text.
                BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
            }
        }
        ControlRow(
            control = control,
            custom = favorite,
            hidden = hidden,
            cachedIcon = iconBitmap,
            onClick = { ControlLaunchRunAction(scope, control, api, manifestDelegate, statusDelegate, pendingDelegate, entityNameDelegate)() },
            onLongClick = { ControlToggleAction(control, preferences, showHiddenDelegate, hiddenDelegate, favoritesDelegate, statusDelegate)() },
        )
    }
    // Example: on the Custom tab a favorite that is also hidden appears only while showHidden is
    // on.
    val visible = manifest.controls.filter { control ->
        val tabMatches = when (tab) {
            ControlTab.Add -> control.category == "Add/Create"
            ControlTab.Tools -> control.category == "Tools"
            ControlTab.Custom -> control.id in favorites
        }
        tabMatches && (showHidden || control.id !in hidden)
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(FaiVisualTokens.background)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("${ProductProfile.name} Controls", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(status, color = FaiVisualTokens.muted, style = MaterialTheme.typography.labelSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ControlTab.entries.forEach { item -> OutlinedButton(onClick = { tab = item }, modifier = Modifier.weight(1f)) { Text(item.label, maxLines = 1) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Folder mode is saved to preferences at once, whereas showHidden lives only in memory
            // and resets with the screen.
            OutlinedButton(onClick = { folderMode = !folderMode; preferences.setFolderMode(folderMode) }) { Text(if (folderMode) "Folder mode" else "List mode") }
            OutlinedButton(onClick = { showHidden = !showHidden }) { Text(if (showHidden) "Hide hidden" else "Show hidden") }
            OutlinedButton(onClick = { refreshCount++ }, content = { Text("Refresh") })
        }

        // The form appears for as long as pending holds a control.
        pending?.let { control ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, FaiVisualTokens.primary)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(control.label, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = entityName,
                    onValueChange = { entityName = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Entity name") },
                )
                // Only the "add.empty" control asks for a collection name as well.
                if (control.id == "add.empty") {
                    OutlinedTextField(
                        value = collectionName,
                        onValueChange = { collectionName = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Collection name") },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                ControlSubmitNameAction(control, api, entityNameDelegate, collectionNameDelegate, manifestDelegate, statusDelegate, pendingDelegate)()
                            }
                        },
                        enabled = entityName.isNotBlank() && (control.id != "add.empty" || collectionName.isNotBlank()),
                        content = { Text("Confirm") },
                    )
                    // Cancel clears only pending, so the typed names remain for the next form.
                    OutlinedButton(onClick = { pending = null }, content = { Text("Cancel") })
                }
            }
        }

        if (folderMode) {
            // Folders appear in the sorted order of their subcategory keys.
            val grouped = visible.groupBy { it.subcategory }.toSortedMap()
            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                grouped.forEach { (folder, entries) ->
                    item(key = "header-$folder") { ControlGridHeader(folder)(this) }
                    items(entries, key = { it.id }) { control ->
                        controlCell(control)
                    }
                }
            }
        } else {
            BoxWithConstraints(Modifier.weight(1f)) {
                // Above 620 dp of width the list uses two columns, otherwise one.
                val columns = if (maxWidth > 620.dp) 2 else 1
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(visible, key = { it.id }) { control ->
                        controlCell(control)
                    }
                }
            }
        }
    }
}

@Composable
private fun ControlRow(control: RemoteControl, custom: Boolean, hidden: Boolean, cachedIcon: ImageBitmap?, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Disabled controls ignore both tap and long press, so they cannot be run or added to
    // favorites.
    Row(Modifier.fillMaxWidth().border(1.dp, if (custom) FaiVisualTokens.primary else FaiVisualTokens.border).background(FaiVisualTokens.panel).combinedClickable(enabled = control.enabled, onLongClick = onLongClick, onClick = onClick).padding(12.dp)) {
        Box(Modifier.width(86.dp), contentAlignment = Alignment.TopStart) {
            if (cachedIcon != null) {
                Image(cachedIcon, control.label, Modifier.size(32.dp))
            } else {
                // Without a bitmap, the first nine characters of iconToken stand in for the icon.
                Text("◇ ${control.iconToken.take(9)}", color = FaiVisualTokens.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(control.label, fontWeight = FontWeight.SemiBold)
            // Example: subcategory "Tools" on a favorite that is hidden gives "Tools · Custom ·
            // Hidden".
            Text(listOfNotNull(control.subcategory, if (custom) "Custom" else null, if (hidden) "Hidden" else null).joinToString(" · "), color = FaiVisualTokens.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Returns a new set rather than changing this one: setOf("a").toggle("a") is empty and
 * setOf("a").toggle("b") is {"a", "b"}.
 */
internal fun Set<String>.toggle(value: String) = if (value in this) this - value else this + value
