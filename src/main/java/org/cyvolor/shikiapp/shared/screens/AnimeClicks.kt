/*
 * Click handlers as objects implementing () -> Unit. The screenshot ones pass their stored index
 * to onShowScreenshot, and the video ones open the stored video's url through the UriHandler. Each
 * pair behaves the same.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.ui.platform.UriHandler
import org.cyvolor.shikiapp.shared.models.ui.Video

class AnimeScreenshotClick(private val onShowScreenshot: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() = onShowScreenshot(index)
}

class AnimeScreenshotGridClick(private val onShowScreenshot: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() = onShowScreenshot(index)
}

class VideoClick(private val handler: UriHandler, private val video: Video) : () -> Unit {
    override fun invoke() = handler.openUri(video.url)
}

class VideoGridClick(private val handler: UriHandler, private val video: Video) : () -> Unit {
    override fun invoke() = handler.openUri(video.url)
}
