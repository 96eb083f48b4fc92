/*
 * Renders one section heading in a lazy grid item, showing the stored name upper-cased, bold and
 * in the brand color.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ControlGridHeader(private val name: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The text is upper-cased when drawn, so "recent" shows as "RECENT", with 8 dp of space
        // above it.
        Text(name.uppercase(), Modifier.padding(top = 8.dp), color = FaiVisualTokens.brand, fontWeight = FontWeight.Bold)
    }
}
