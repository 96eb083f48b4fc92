/*
 * Bottom bar showing the tab in tabState and writing each selection back to it.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TabBottomBar(tabState: MutableState<AppTab>) {
    FaiBottomBar(selected = tabState.value, onSelect = { t -> tabState.value = t })
}
