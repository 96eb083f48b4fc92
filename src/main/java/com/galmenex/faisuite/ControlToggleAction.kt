/*
 * Flips a control's id in the hidden set or the favorites set and stores the new set in
 * preferences. Which set changes depends on whether hidden controls are currently being shown.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

internal class ControlToggleAction(private val control: RemoteControl, private val preferences: ControlPreferences, private val showHidden: MutableState<Boolean>, private val hidden: MutableState<Set<String>>, private val favorites: MutableState<Set<String>>, private val status: MutableState<String>) {
    operator fun invoke() {
        if (showHidden.value) {
            hidden.value = hidden.value.toggle(control.id)
            // The state is updated first and then saved from it, so the screen and the stored
            // preferences hold the same set.
            preferences.hidden = hidden.value
        } else {
            favorites.value = favorites.value.toggle(control.id)
            preferences.favorites = favorites.value
            // The message is chosen from the set after the toggle, so finding the id there means
            // it was just added. Hiding a control sets no message.
            status.value = if (control.id in favorites.value) "${control.label} added to Custom." else "${control.label} removed from Custom."
        }
    }
}
