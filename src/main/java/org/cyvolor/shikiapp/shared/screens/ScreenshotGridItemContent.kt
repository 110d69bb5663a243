package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale

import kotlin.Unit
import androidx.compose.runtime.Composable

import org.cyvolor.shikiapp.shared.ui.templates.AnimatedAsyncImage

class ScreenshotGridItemContent(
    private val items: List<String>,
    private val onShowScreenshot: (Int) -> Unit,
    ) {

    @Composable operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        // p2 is the grid index and must be within items; an out-of-range index throws
        // IndexOutOfBoundsException.
        val url = items[p2]
        AnimatedAsyncImage(
            imageUrl = url,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.7777778f)
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    onClick = AnimeScreenshotGridClick(onShowScreenshot, p2)
                )
        )
    }

}
