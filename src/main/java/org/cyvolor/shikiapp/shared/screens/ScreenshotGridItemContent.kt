/*
 * Draws one screenshot cell of a lazy grid by loading the URL at the given index as a cropped
 * image with small rounded corners. The image fills the cell's width at a 16:9 ratio. Clicking it
 * runs an AnimeScreenshotGridClick built from onShowScreenshot and that index.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale

import androidx.compose.runtime.Composable

import org.cyvolor.shikiapp.shared.ui.templates.AnimatedAsyncImage

class ScreenshotGridItemContent(
    private val items: List<String>,
    private val onShowScreenshot: (Int) -> Unit,
    ) {

    @Composable operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The grid index must be within items; an out-of-range index throws
        // IndexOutOfBoundsException.
        val url = items[index]
        // fillMaxWidth fixes the width first, and aspectRatio then derives the height from it, so
        // a 320dp-wide cell becomes 180dp tall. clip comes before clickable, so the click
        // indication stays inside the rounded shape.
        AnimatedAsyncImage(
            imageUrl = url,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    onClick = AnimeScreenshotGridClick(onShowScreenshot, index)
                )
        )
    }

}
