/*
 * Image and row primitives shared by the templates: async images with crossfade, circular
 * variants, HTML text, a media title row and a mail conversation row. Each URL image is loaded
 * through AnimatedAsyncImage, which builds one ImageRequest from the platform context. HTML text
 * is converted with fromHtml inside remember keyed on the source string, so parsing reruns only
 * when that string changes.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import org.cyvolor.shikiapp.shared.models.ui.list.Dialog
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Untinted by default: the drawables carry their own colours. 24 dp unless the modifier sizes it.
@Composable
fun VectorIcon(resource: DrawableResource, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
    Icon(painterResource(resource), null, modifier.size(24.dp), tint)

/**
 * Builds a Coil request for the URL with crossfade on, so the image fades in once loaded.
 * contentDescription is null, so images are treated as decorative. Scaling defaults to Fit;
 * callers pass Crop for fixed boxes.
 */
@Composable
fun AnimatedAsyncImage(imageUrl: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) =
    AsyncImage(
        model = ImageRequest.Builder(LocalPlatformContext.current).data(imageUrl).crossfade(true).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale
    )

/**
 * Clips the caller's modifier to a circle and crops, so the image fills it without letterboxing;
 * the caller supplies the size.
 */
@Composable
fun CircleContentImage(url: String, modifier: Modifier = Modifier) =
    AnimatedAsyncImage(url, modifier.clip(CircleShape), ContentScale.Crop)

/**
 * remember keyed on html keeps the parsed AnnotatedString across recompositions until html
 * changes.
 */
@Composable
fun HtmlContent(html: String) = Text(remember(html) { fromHtml(html) })

// A title row: poster, title, then kind, year, status and score in one line, and the trailing content under it.
@Composable
fun MediaListItem(
    title: String,
    posterUrl: String,
    modifier: Modifier = Modifier,
    score: String? = null,
    statusText: String? = null,
    seriesKind: Kind? = null,
    yearText: String? = null,
    animeStatus: Status? = null,
    background: Color = Color.Unspecified,
    trailingContent: (@Composable () -> Unit)? = null,
    onNavigate: () -> Unit
) = ListItem(
    headlineContent = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
    modifier = modifier.clickable(onClick = onNavigate),
    supportingContent = {
        val status = animeStatus?.let {
            // Manga kinds use the manga status text. Any other kind, or no kind, uses the anime
            // text and falls back to the manga text when that is null. For example, ONGOING on TV
            // gives status_ongoing_anime, PAUSED on TV gives status_paused_manga, and UNKNOWN
            // gives text_unknown.
            stringResource((if (seriesKind?.linkedType == LinkedType.MANGA) null else it.animeTitle) ?: it.mangaTitle)
        }
        Column {
            // The parts come in the order kind, year, status, status text, score. listOfNotNull
            // drops nulls and the filter drops empty strings, so separators never double. The star
            // is added before filtering, so only a null score removes that part. Example: year
            // "2024" and score "8.50" alone give "2024 · ★ 8.50".
            Text(
                listOfNotNull(seriesKind?.let { stringResource(it.title) }, yearText, status, statusText, score?.let { "★ $it" })
                    .filter(String::isNotEmpty).joinToString(" · ")
            )
            // Optional extra content under the meta line, inside the same supporting slot.
            trailingContent?.invoke()
        }
    },
    leadingContent = {
        AnimatedAsyncImage(posterUrl, Modifier.size(60.dp, 90.dp).clip(MaterialTheme.shapes.small), ContentScale.Crop)
    },
    colors = ListItemDefaults.colors(containerColor = background)
)

// One conversation of the mail; opening it marks it read when it is unread.
@Composable
fun dialogItem(dialog: Dialog, getDialog: (Long, Boolean) -> Unit) = ListItem(
    headlineContent = {
        Text(dialog.user.nickname, fontWeight = if (dialog.isRead) FontWeight.Normal else FontWeight.Bold)
    },
    modifier = Modifier.clickable { getDialog(dialog.user.id, !dialog.isRead) },
    overlineContent = { Text(dialog.date) },
    supportingContent = {
        Text(remember(dialog.lastMessage) { fromHtml(dialog.lastMessage) }, maxLines = 2, overflow = TextOverflow.Ellipsis)
    },
    leadingContent = { CircleContentImage(dialog.user.avatar, Modifier.size(48.dp)) }
)
