/*
 * One piece of a comment body: styled text, or an image with an optional full-size URL.
 */
package org.cyvolor.shikiapp.shared.utils.ui

import androidx.compose.ui.text.AnnotatedString

sealed interface CommentContent {
    data class TextContent(val text: AnnotatedString) : CommentContent
    data class ImageContent(val previewUrl: String, val fullUrl: String?) : CommentContent
}
