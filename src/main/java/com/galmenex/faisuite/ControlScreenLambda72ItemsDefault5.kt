package com.galmenex.faisuite

import android.graphics.BitmapFactory
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one grid cell like ControlScreen35ItemsDefault5, and also reports each favorite or hidden
 * toggle in the status text.
 */
internal class ControlScreenLambda72ItemsDefault5(
    private val items: List<RemoteControl>,
    private val api: RemoteApi,
    private val coroutineScope: CoroutineScope,
    private val preferences: ControlPreferences,
    private val favoritesDelegate: MutableState<Set<String>>,
    private val hiddenDelegate: MutableState<Set<String>>,
    private val iconEpochDelegate: MutableState<Int>,
    private val statusDelegate: MutableState<String>,
    private val pendingDelegate: MutableState<Set<String>>,
    private val entityNameDelegate: MutableState<String>,
    private val manifestDelegate: MutableState<ControlManifestDto?>,
    private val showHiddenDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
                val control = items[index]
                val favorite = control.id in favoritesDelegate.value
                val hidden = control.id in hiddenDelegate.value
                // Null means no cached icon, and the row then gets a null bitmap.
                val iconFile = api.cachedControlIcon(control)
                // Decoded again only when the icon epoch or the icon hash changes
                val iconBitmap = iconFile?.let { file ->
                    remember(iconEpochDelegate.value, control.iconHash) {
                        // A file that fails to decode also yields null, and that null is
                        // remembered until the epoch or hash changes.
                        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
                    }
                }
                ControlRow(
                    control = control,
                    favorite = favorite,
                    hidden = hidden,
                    iconBitmap = iconBitmap,
                    run = {
                        coroutineScope.launch {
                            // Runs in the caller's scope, so it stops if that scope is cancelled;
                            // progress reaches the screen through the four setters.
                            runControl(control, api, { statusDelegate.value = it }, { pendingDelegate.value = it }, { entityNameDelegate.value = it }, { manifestDelegate.value = it })
                        }
                    },
                    toggleFavorite = {
                        if (showHiddenDelegate.value) {
                            hiddenDelegate.value = toggle(hiddenDelegate.value, control.id)
                            // Persisted right after the state change so the stored copy matches
                            // what is on screen.
                            preferences.hidden = hiddenDelegate.value
                        } else {
                            favoritesDelegate.value = toggle(favoritesDelegate.value, control.id)
                            preferences.favorites = favoritesDelegate.value
                        }
                        statusDelegate.value = if (showHiddenDelegate.value) {
                            if (control.id !in hiddenDelegate.value) "Showing ${control.name} in the main list" else "Hiding ${control.name}"
                        } else {
                            if (control.id !in favoritesDelegate.value) "Removed ${control.name} from favorites" else "Added ${control.name} to favorites"
                        }
                    },
                )
            
    }
}
