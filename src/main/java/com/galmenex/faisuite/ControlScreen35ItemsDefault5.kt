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
 * Draws one grid cell for items[index], reading and writing the shared screen state held in these
 * MutableState objects.
 */
internal class ControlScreen35ItemsDefault5(
    private val items: List<RemoteControl>,
    private val api: RemoteApi,
    private val coroutineScope: CoroutineScope,
    private val preferences: ControlPreferences,
    private val favoritesDelegate: MutableState<Set<String>>,
    private val hiddenDelegate: MutableState<Set<String>>,
    private val iconEpochDelegate: MutableState<Int>,
    private val manifestDelegate: MutableState<ControlManifestDto?>,
    private val statusDelegate: MutableState<String>,
    private val pendingDelegate: MutableState<Set<String>>,
    private val entityNameDelegate: MutableState<String>,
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
                // favorite and hidden are read from the current sets, so a toggle recomposes the
                // row with the new flags.
                ControlRow(
                    control = control,
                    favorite = favorite,
                    hidden = hidden,
                    iconBitmap = iconBitmap,
                    run = { coroutineScope.launch { runControl(control, api, { statusDelegate.value = it }, { pendingDelegate.value = it }, { entityNameDelegate.value = it }, { manifestDelegate.value = it }) } },
                    toggleFavorite = {
                        if (showHiddenDelegate.value) {
                            // Each toggle builds a new set before assigning, so the state value is
                            // replaced rather than mutated in place.
                            hiddenDelegate.value = toggle(hiddenDelegate.value, control.id)
                            // Persisted right after the state change so the stored copy matches
                            // what is on screen.
                            preferences.hidden = hiddenDelegate.value
                        } else {
                            // With showHidden off, the same button edits favorites instead of the
                            // hidden set.
                            favoritesDelegate.value = toggle(favoritesDelegate.value, control.id)
                            preferences.favorites = favoritesDelegate.value
                        }
                    },
                )
            
    }
}
