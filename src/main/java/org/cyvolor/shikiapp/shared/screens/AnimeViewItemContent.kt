package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Unit
import androidx.compose.runtime.Composable

class AnimeViewItemContent(
    private val items: List<String>,
    ) {
    @Composable operator fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 must be below items.size, or the lookup throws.
        val text = items[p2]
        Text(
            text = text,
            modifier = Modifier.padding(16.dp)
        )
    }

}
