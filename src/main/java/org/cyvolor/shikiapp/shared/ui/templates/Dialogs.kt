package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.ui.ExternalLink
import org.cyvolor.shikiapp.shared.models.ui.Franchise
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.*
import org.cyvolor.shikiapp.shared.models.ui.Statistics as StatisticsData

// A full-screen window that slides in while show is true and slides out before it leaves.
@Composable
fun AnimatedDialogScreen(show: Boolean, title: String, onHide: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    val state = remember { MutableTransitionState(false) }.apply { targetState = show }
    val hide = { if (show) onHide() }
    if (state.currentState || state.targetState) Dialog(hide, DialogProperties(usePlatformDefaultWidth = false)) {
        AnimatedVisibility(state, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
            Scaffold(topBar = { TopAppBar({ Text(title) }, navigationIcon = { NavigationIcon(hide) }) }, content = content)
        }
    }
}

@Composable
fun RelatedFull(
    related: List<Related>,
    chronology: List<Content>,
    franchise: Map<RelationKind, List<Franchise>>,
    isVisible: Boolean,
    onHide: () -> Unit,
    onNavigate: (Screen) -> Unit
) = AnimatedDialogScreen(isVisible, stringResource(Res.string.text_related), onHide) {
    LazyColumn(contentPadding = it) {
        val navigate = { item: Any? -> onNavigate(item as Screen) }
        val relatedItem = RelatedFullRelatedItem(related, navigate)
        section(Res.string.text_related, related.size) { relatedItem(this, it) }
        val chronologyItem = RelatedFullContentItem(chronology, navigate)
        section(Res.string.text_chronology, chronology.size) { chronologyItem(this, it) }
        franchise.forEach { (kind, list) ->
            val franchiseItem = RelatedFullFranchiseItem(list, navigate)
            section(kind.title, list.size) { franchiseItem(this, it) }
        }
    }
}

@Composable
fun RelatedFull(map: Map<LinkedType, List<Related>>, isVisible: Boolean, onHide: () -> Unit, onNavigate: (Screen) -> Unit) =
    AnimatedDialogScreen(isVisible, stringResource(Res.string.text_related), onHide) {
        LazyColumn(contentPadding = it) {
            map.forEach { (type, list) ->
                val relatedItem = RelatedFullRelatedItem(list) { item -> onNavigate(item as Screen) }
                section(type.title, list.size) { relatedItem(this, it) }
            }
        }
    }

@Composable
fun ProfilesFull(
    list: List<BasicContent>,
    isVisible: Boolean,
    title: String,
    state: LazyListState,
    onHide: () -> Unit,
    onNavigate: (String) -> Unit
) = AnimatedDialogScreen(isVisible, title, onHide) {
    LazyColumn(state = state, contentPadding = it) {
        val content = ProfilesFullContentItem(list) { id -> onNavigate(id as String) }
        items(list.size) { content(this, it) }
    }
}

@Composable
fun SimilarFull(similar: List<Content>, state: LazyListState, isVisible: Boolean, onNavigate: (String) -> Unit, onHide: () -> Unit) =
    ProfilesFull(similar, isVisible, stringResource(Res.string.text_similar), state, onHide, onNavigate)

@Composable
fun Statistics(stats: Pair<StatisticsData?, StatisticsData?>, isVisible: Boolean, onHide: () -> Unit) =
    AnimatedDialogScreen(isVisible, stringResource(Res.string.text_statistics), onHide) {
        LazyColumn(contentPadding = it, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(Res.string.text_scores to stats.first, Res.string.text_in_lists to stats.second).forEach { (title, data) ->
                if (data == null) return@forEach
                item { TextStickyHeader(stringResource(title)) }
                items(data.scores.toList()) { (label, count) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(label.asComposableString(), Modifier.weight(1f))
                        LinearProgressIndicator({ count.toFloat() / data.count.coerceAtLeast(1) }, Modifier.weight(2f).padding(top = 8.dp))
                        Text(count)
                    }
                }
            }
        }
    }

@Composable
fun DialogImages(images: List<String>, index: Int, isVisible: Boolean, onHide: () -> Unit) = key(index) {
    val pager = rememberPagerState(index) { images.size }
    AnimatedDialogScreen(isVisible, if (images.size > 1) "${pager.currentPage + 1} / ${images.size}" else "", onHide) {
        HorizontalPager(pager, Modifier.padding(it)) { page -> AnimatedAsyncImage(images[page], Modifier.fillMaxSize()) }
    }
}

@Composable
fun DialogImage(image: String, isVisible: Boolean, onHide: () -> Unit) = DialogImages(listOf(image), 0, isVisible, onHide)

@Composable
fun DialogPoster(poster: String, isVisible: Boolean, onHide: () -> Unit) = DialogImages(listOf(poster), 0, isVisible, onHide)

@Composable
fun BottomSheet(url: String, urlSite: String? = null, links: Boolean = false, onEvent: (ContentDetailEvent) -> Unit) {
    val handler = LocalUriHandler.current
    ModalBottomSheet({ onEvent(ContentDetailEvent.ToggleDialog(null)) }, contentWindowInsets = { WindowInsets.systemBars }) {
        SheetItem(Res.string.text_open_in_browser, url) { onEvent(ContentDetailEvent.OpenLink) }
        if (links) SheetItem(Res.string.text_links) { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Links)) }
        urlSite?.let { SheetItem(Res.string.text_website, it) { handler.openUri(it) } }
    }
}

@Composable
fun LinksSheet(list: List<ExternalLink>, onHide: () -> Unit) {
    val handler = LocalUriHandler.current
    ModalBottomSheet(onHide, contentWindowInsets = { WindowInsets.systemBars }) {
        list.forEach {
            ListItem({ Text(it.title) }, Modifier.clickable { handler.openUri(it.url) }, supportingContent = { Text(it.url) })
        }
    }
}

// Opens url() in the browser on every emission.
@Composable
fun LinkListener(state: Flow<Unit>, url: () -> String?) {
    val handler = LocalUriHandler.current
    val current by rememberUpdatedState(url)
    LaunchedEffect(state) { state.collect { current()?.let(handler::openUri) } }
}

@Composable
private fun SheetItem(title: StringResource, url: String? = null, onClick: () -> Unit) = ListItem(
    { Text(stringResource(title)) }, Modifier.clickable(onClick = onClick), supportingContent = url?.let { { Text(it) } }
)

private fun LazyListScope.section(title: StringResource, size: Int, content: @Composable LazyItemScope.(Int) -> Unit) {
    if (size == 0) return
    stickyHeader { TextStickyHeader(stringResource(title)) }
    items(size) { content(it) }
}
