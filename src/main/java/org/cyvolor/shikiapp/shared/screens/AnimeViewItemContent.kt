/*
 * Renders the string at a given list position as Material 3 text, so a lazy list can call invoke
 * with each item index it lays out.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.Composable

class AnimeViewItemContent(
    private val items: List<String>,
    ) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws.
        val text = items[index]
        // The 16.dp padding applies on all four sides of the text.
        Text(
            text = text,
            modifier = Modifier.padding(16.dp)
        )
    }

}
