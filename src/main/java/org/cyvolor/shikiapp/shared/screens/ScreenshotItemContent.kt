/*
 * Draws one screenshot in a lazy list as a fixed-size image with small rounded corners, loaded
 * from the URL at the given index. Clicking it runs an AnimeScreenshotClick built from
 * onShowScreenshot and that index.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.Composable

import org.cyvolor.shikiapp.shared.ui.templates.AnimatedAsyncImage

class ScreenshotItemContent(
    private val items: List<String>,
    private val onShowScreenshot: (Int) -> Unit,
) {

    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index reads items directly, so items must cover every index the list asks for.
        val url = items[index]
        // 172 by 97 dp is close to 16:9, since 172 × 9 / 16 = 96.75. clip precedes clickable, so
        // the click indication is confined to the rounded corners.
        AnimatedAsyncImage(
            imageUrl = url,
            modifier = Modifier
                .size(width = 172.dp, height = 97.dp)
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    onClick = AnimeScreenshotClick(onShowScreenshot, index)
                )
        )
    }

}
