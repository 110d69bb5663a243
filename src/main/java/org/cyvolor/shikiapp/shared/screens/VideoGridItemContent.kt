/*
 * Draws one video cell of a lazy grid through MediaGridItem, using the Video at the given index
 * for the image URL and the title. The cell fills the grid's width at a 172:130 ratio with small
 * rounded corners, and its title is centered in the titleSmall style. Clicks go to a
 * VideoGridClick built from the UriHandler and that video.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign

import androidx.compose.runtime.Composable

import org.cyvolor.shikiapp.shared.models.ui.Video
import org.cyvolor.shikiapp.shared.ui.templates.MediaGridItem
import org.cyvolor.shikiapp.shared.ui.templates.MediaGridItemDefaults
import org.jetbrains.compose.resources.stringResource

import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_unknown

class VideoGridItemContent(
    private val items: List<Video>,
    private val handler: UriHandler,
    ) {
    @Composable operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must be valid for items, or this throws.
        val video = items[index]
        // A null video name falls back to the localized text_unknown string. The 172:130 ratio
        // gives a 172dp-wide cell 130dp of height, the same size VideoItemContent uses.
        MediaGridItem(
            mainText = video.name ?: stringResource(Res.string.text_unknown),
            imageUrl = video.imageUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(172f / 130f)
                .clip(MaterialTheme.shapes.small),
            titleConfig = MediaGridItemDefaults.titleConfig(
                2,
                textAlign = TextAlign.Center,
                titleStyle = MaterialTheme.typography.titleSmall,
            ),
            onClick = VideoGridClick(handler, video)
        )
    }
}
