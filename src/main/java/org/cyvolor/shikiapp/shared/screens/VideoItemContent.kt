/*
 * Draws one video thumbnail in a lazy list as a fixed 172 by 130 dp image with small rounded
 * corners, taking the image URL from the Video at the given index. Clicking it runs a VideoClick
 * built from the UriHandler and that video.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.Composable

import org.cyvolor.shikiapp.shared.models.ui.Video
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedAsyncImage

class VideoItemContent(
    private val items: List<Video>,
    private val handler: UriHandler,
    ) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val video = items[index]
        // clip is applied before clickable, so the click indication stays within the rounded
        // corners.
        AnimatedAsyncImage(
            imageUrl = video.imageUrl,
            modifier = Modifier
                .size(width = 172.dp, height = 130.dp)
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    onClick = VideoClick(handler, video)
                )
        )
    }

}
