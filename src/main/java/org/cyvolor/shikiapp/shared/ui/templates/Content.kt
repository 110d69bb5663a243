package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.ui.Publisher
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.Studio
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.extensions.toContentLarge
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.*

@Composable
fun ScaffoldContent(
    title: @Composable () -> Unit,
    rate: AsyncData<UserRate?>?,
    isFavoured: AsyncData<Boolean>,
    onNavigateBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onEvent: (ContentDetailEvent) -> Unit,
    scope: LazyListScope.() -> Unit
) = Scaffold(topBar = {
    TopAppBar(title, navigationIcon = { NavigationIcon(onNavigateBack) }, actions = {
        // Rates and favourites need a signed-in user.
        if (preferences.token != null) {
            if (rate != null) IconButton({ onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Rate)) }, enabled = rate is AsyncData.Success) {
                Icon(if (rate.value != null) Icons.Filled.Star else Icons.Outlined.StarBorder, stringResource(Res.string.text_rate))
            }
            val favoured = isFavoured.value == true
            IconToggleButton(favoured, { onToggleFavorite() }, enabled = isFavoured is AsyncData.Success) {
                Icon(if (favoured) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, stringResource(Res.string.text_favourite))
            }
        }
        IconButton({ onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Comments)) }) {
            Icon(Icons.AutoMirrored.Outlined.Comment, stringResource(Res.string.text_comments))
        }
        IconButton({ onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Sheet)) }) {
            Icon(Icons.Outlined.MoreVert, stringResource(Res.string.text_more))
        }
    })
}) { LazyColumn(contentPadding = it.toContentLarge(), verticalArrangement = Arrangement.spacedBy(16.dp), content = scope) }

fun LazyListScope.title(title: String) = item { Text(title, style = MaterialTheme.typography.headlineSmall) }

fun LazyListScope.genres(genres: List<String>?) {
    if (!genres.isNullOrEmpty()) item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { genres.forEach { SuggestionChip({}, { Text(it) }) } }
    }
}

fun LazyListScope.description(description: AnnotatedString) {
    if (description.isNotEmpty()) item {
        Column { ParagraphTitle(stringResource(Res.string.text_description)); Text(description) }
    }
}

fun LazyListScope.info(
    poster: String,
    kind: StringResource,
    score: String,
    status: StringResource,
    airedOn: String,
    releasedOn: String,
    episodes: String? = null,
    rating: StringResource? = null,
    origin: StringResource? = null,
    volumes: String? = null,
    chapters: String? = null,
    isOngoing: Boolean = false,
    publisher: Publisher? = null,
    onClick: () -> Unit
) = item {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Poster(poster, onClick = onClick)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            InfoRow(Res.string.text_kind, stringResource(kind))
            InfoRow(Res.string.text_score, score)
            InfoRow(Res.string.text_status, stringResource(status))
            listOf(airedOn, releasedOn.takeUnless { isOngoing }).filter { !it.isNullOrEmpty() }.joinToString(" — ")
                .takeIf { it.isNotEmpty() }?.let { InfoRow(Res.string.text_aired, it) }
            episodes?.let { InfoRow(Res.string.text_episodes, it) }
            volumes?.let { InfoRow(Res.string.text_volumes, it) }
            chapters?.let { InfoRow(Res.string.text_rate_chapters, it) }
            rating?.let { InfoRow(Res.string.text_rating, stringResource(it)) }
            origin?.let { InfoRow(Res.string.text_origin, stringResource(it)) }
            publisher?.let { InfoRow(Res.string.text_publisher, it.name) }
        }
    }
}

fun LazyListScope.summary(
    similar: List<Content>,
    studio: Studio? = null,
    publisher: Publisher? = null,
    fullDuration: ResourceText? = null,
    nextEpisodeAt: String? = null,
    linkedType: LinkedType = LinkedType.ANIME,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            studio?.let { InfoRow(Res.string.text_studio, it.name) }
            fullDuration?.let { InfoRow(Res.string.text_duration, it.asComposableString()) }
            nextEpisodeAt?.let { InfoRow(Res.string.text_next_episode, it) }
            val dialogs = listOf(BaseDialogState.Media.Stats) +
                    if (linkedType == LinkedType.ANIME) listOf(BaseDialogState.Anime.Fandubbers, BaseDialogState.Anime.Fansubbers) else listOf()
            MenuItems(dialogs, {
                when (it) {
                    BaseDialogState.Anime.Fandubbers -> Res.string.text_voices
                    BaseDialogState.Anime.Fansubbers -> Res.string.text_subtitles
                    else -> Res.string.text_statistics
                }
            }) { onEvent(ContentDetailEvent.ToggleDialog(it)) }
        }
    }
    if (similar.isNotEmpty()) section(Res.string.text_similar, { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Similar)) }) {
        items(similar) {
            MediaGridItem(it.title, it.poster, Modifier.width(110.dp).aspectRatio(2f / 3f)) { onNavigate(linkedType.navigateTo(it.id)) }
        }
    }
}

fun LazyListScope.related(related: List<Related>, onEvent: () -> Unit, onNavigate: (Screen) -> Unit) {
    if (related.isNotEmpty()) section(Res.string.text_related, onEvent) {
        val content = RelatedContentItem(related) { onNavigate(it as Screen) }
        items(related.size) { content(this, it) }
    }
}

fun LazyListScope.profiles(list: List<BasicContent>, title: StringResource, onEvent: () -> Unit, onNavigate: (String) -> Unit) {
    if (list.isNotEmpty()) section(title, onEvent) {
        val content = ProfilesContentItem(list) { onNavigate(it as String) }
        items(list.size) { content(this, it) }
    }
}

fun LazyListScope.about(title: StringResource, text: List<CommentContent>, onOpenImage: (List<CommentContent.ImageContent>, Int) -> Unit) {
    item { ParagraphTitle(stringResource(title)) }
    val images = text.filterIsInstance<CommentContent.ImageContent>()
    items(text) {
        when (it) {
            is CommentContent.TextContent -> Text(it.text)
            is CommentContent.ImageContent ->
                AnimatedAsyncImage(it.previewUrl, Modifier.fillMaxWidth().clickable { onOpenImage(images, images.indexOf(it)) })
        }
    }
}

// A titled row whose arrow opens the full list.
private fun LazyListScope.section(title: StringResource, onMore: () -> Unit, row: LazyListScope.() -> Unit) = item {
    val text = stringResource(title)
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            ParagraphTitle(text)
            IconButton(onMore) { Icon(Icons.AutoMirrored.Filled.ArrowForward, text) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), content = row)
    }
}

@Composable
private fun InfoRow(label: StringResource, value: String) = Text("${stringResource(label)}: $value")
