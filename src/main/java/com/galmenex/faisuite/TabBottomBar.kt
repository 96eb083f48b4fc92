package com.galmenex.faisuite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TabBottomBar(tabState: MutableState<AppTab>) {
    // Selecting a tab writes it straight into shared tab state.
    FaiBottomBar(currentTab = currentTab(tabState), onTabSelected = { t -> setTab(tabState, t) })
}
