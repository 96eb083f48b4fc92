/*
 * Shows the top bar, whose settings action sets settingsOpen to true.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SettingsTopBar(settingsOpen: MutableState<Boolean>) {
    FaiTopBar(onSettings = { settingsOpen.value = true })
}
