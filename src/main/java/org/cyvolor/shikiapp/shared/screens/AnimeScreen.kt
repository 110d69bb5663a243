/*
 * Builds the anime detail screen. AnimeScreen obtains AnimeViewModel, collects its response and
 * dialog state, and passes the loaded anime and its comments to AnimeView once AnimatedScreen has
 * data. AnimeView lays out the scrolling detail sections and composes the overlays, each of which
 * opens or closes based on the dialog state held in AnimeState. User actions go back as
 * ContentDetailEvent values: ToggleDialog(null) closes whatever is open, and ToggleDialog with
 * another state switches to it. Rate editing goes through a separate UserRateViewModel, whose
 * callbacks report back with ChangeRate, and the Screenshots and Video overloads each pair an
 * inline preview with a full-screen grid dialog.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.AnimeState
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.showCharacters
import org.cyvolor.shikiapp.shared.models.states.showAuthors
import org.cyvolor.shikiapp.shared.models.states.showFandubbers
import org.cyvolor.shikiapp.shared.models.states.showScreenshots
import org.cyvolor.shikiapp.shared.models.states.showSheetContent
import org.cyvolor.shikiapp.shared.models.ui.Anime
import org.cyvolor.shikiapp.shared.models.ui.Video
import org.cyvolor.shikiapp.shared.models.viewModels.AnimeViewModel
import org.cyvolor.shikiapp.shared.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.ui.templates.BottomSheet
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.ui.templates.ParagraphTitle
import org.cyvolor.shikiapp.shared.ui.templates.TextStickyHeader
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.ScaffoldContent
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedDialogScreen
import org.cyvolor.shikiapp.shared.ui.templates.DialogEditRate
import org.cyvolor.shikiapp.shared.ui.templates.DialogImages
import org.cyvolor.shikiapp.shared.ui.templates.DialogPoster
import org.cyvolor.shikiapp.shared.ui.templates.LinkListener
import org.cyvolor.shikiapp.shared.ui.templates.LinksSheet
import org.cyvolor.shikiapp.shared.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.shared.ui.templates.RelatedFull
import org.cyvolor.shikiapp.shared.ui.templates.SimilarFull
import org.cyvolor.shikiapp.shared.ui.templates.Statistics
import org.cyvolor.shikiapp.shared.ui.templates.description
import org.cyvolor.shikiapp.shared.ui.templates.genres
import org.cyvolor.shikiapp.shared.ui.templates.info
import org.cyvolor.shikiapp.shared.ui.templates.related
import org.cyvolor.shikiapp.shared.ui.templates.profiles
import org.cyvolor.shikiapp.shared.ui.templates.summary
import org.cyvolor.shikiapp.shared.ui.templates.title
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.VideoKind
import org.cyvolor.shikiapp.shared.utils.extensions.toContent
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_anime
import shikiapp.composeapp.generated.resources.text_authors
import shikiapp.composeapp.generated.resources.text_characters
import shikiapp.composeapp.generated.resources.text_screenshots
import shikiapp.composeapp.generated.resources.text_subtitles
import shikiapp.composeapp.generated.resources.text_video
import shikiapp.composeapp.generated.resources.text_voices
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.grid.itemsIndexed as gridItemsIndexed

@Composable
fun AnimeScreen(
    onNavigate: (Screen) -> Unit,
    back: () -> Unit
) {
    // The factory lambda runs only when no AnimeViewModel exists yet for this owner, so the saved
    // state handle is created once and the model survives recomposition.
    val model = viewModel {
        AnimeViewModel(createSavedStateHandle())
    }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so both
    // states stop updating while the screen is in the background.
    val responseState by model.response.collectAsStateWithLifecycle()
    val animeState by model.state.collectAsStateWithLifecycle()
    // The url lambda yields null unless the current response is Response.Success, so before
    // loading finishes there is no url to hand over.
    LinkListener(
        state = model.openLink,
        url = { (responseState as? Response.Success)?.data?.url }
    )

    // AnimatedScreen gets loadData as a reference and a selector that pulls the comments out of
    // the loaded data; its content lambda then receives the anime together with those comments.
    AnimatedScreen(
        response = responseState,
        loadData = model::loadData,
        { it.comments }
    ) { anime, comments ->
        AnimeView(anime, animeState, model::onEvent, onNavigate, back)
        // The comments overlay is composed next to the detail view but is visible only while
        // dialogState is BaseDialogState.Comments; dismissing it sends ToggleDialog(null), the
        // same close event the other overlays use.
        Comments(
            state = rememberCommentListState(comments, model.commentEvent),
            isVisible = animeState.dialogState is BaseDialogState.Comments,
            isSending = animeState.isSendingComment,
            onDismiss = { model.onEvent(ContentDetailEvent.ToggleDialog(null)) },
            onNavigate = onNavigate,
            onCreate = { text, isOfftopic -> model.onEvent(ContentDetailEvent.CreateComment(text, isOfftopic)) },
            onUpdate = { commentId, text, isOfftopic -> model.onEvent(ContentDetailEvent.UpdateComment(commentId, text, isOfftopic)) },
            onDelete = { commentId -> model.onEvent(ContentDetailEvent.DeleteComment(commentId)) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnimeView(
    anime: Anime,
    state: AnimeState,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    // Rate editing has its own view model; its newRate flow feeds DialogEditRate below, while rate
    // is the saved user rate and is null when none exists.
    val rateModel = viewModel { UserRateViewModel(createSavedStateHandle()) }
    val rate = anime.userRate.value
    val newRate by rateModel.newRate.collectAsStateWithLifecycle()
    // Characters and authors share one ProfilesFull dialog, so each keeps its own list state and
    // its scroll position survives switching between them.
    val authorsState = rememberLazyListState()
    val charactersState = rememberLazyListState()
    val similarState = rememberLazyListState()
    val screenshotsState = rememberLazyGridState()

    // Keyed on Unit, the effect runs once when AnimeView enters composition; with no saved rate
    // nothing is fetched, and a later change to rate does not rerun it.
    LaunchedEffect(Unit) {
        rate?.let { rateModel.getRate(it, LinkedType.ANIME) }
    }

    // The content lambda is a lazy list scope, as the item calls inside it show, so the sections
    // below are built in the order written.
    ScaffoldContent(
        title = { Text(stringResource(Res.string.text_anime)) },
        rate = anime.userRate,
        isFavoured = anime.favoured,
        onNavigateBack = onBack,
        onToggleFavorite = { onEvent(ContentDetailEvent.Media.Anime.ToggleFavourite) },
        onEvent = onEvent
    ) {
        title(anime.title)
        info(
            poster = anime.poster,
            kind = anime.kind,
            score = anime.score,
            status = anime.status,
            airedOn = anime.airedOn,
            releasedOn = anime.releasedOn,
            episodes = anime.episodes,
            rating = anime.rating,
            origin = anime.origin,
            onClick = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Poster)) }
        )
        genres(anime.genres)
        summary(
            similar = anime.similar,
            studio = anime.studio,
            fullDuration = anime.duration,
            nextEpisodeAt = anime.nextEpisodeAt,
            onEvent = onEvent,
            onNavigate = onNavigate
        )
        description(anime.description)
        related(
            related = anime.related,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Related)) },
            onNavigate = onNavigate
        )
        // Characters pass the id straight to Screen.Character, while authors below convert it with
        // toLong for Screen.Person; each section's toggle opens its full-list dialog.
        profiles(
            list = anime.charactersMain,
            title = Res.string.text_characters,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Characters)) },
            onNavigate = { id -> onNavigate(Screen.Character(id)) }
        )
        profiles(
            list = anime.personMain,
            title = Res.string.text_authors,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Authors)) },
            onNavigate = { id -> onNavigate(Screen.Person(id.toLong())) }
        )
        // A section with an empty list adds no item, so no title row without content is drawn.
        if (anime.screenshots.isNotEmpty())
            item {
                Screenshots(
                    list = anime.screenshots,
                    onShowScreenshot = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Image(it))) },
                    onShow = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Anime.Screenshots)) }
                )
            }
        if (anime.video.isNotEmpty())
            item {
                Video(
                    list = anime.video,
                    onShow = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Anime.Video)) }
                )
            }
    }

    // The overlays below are composed on every pass and take visibility from dialogState, so
    // switching between them needs only a new ToggleDialog event.
    RelatedFull(
        related = anime.related,
        chronology = anime.chronology,
        franchise = anime.franchiseList,
        isVisible = state.dialogState is BaseDialogState.Media.Related,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = onNavigate
    )

    SimilarFull(
        similar = anime.similar,
        state = similarState,
        isVisible = state.dialogState is BaseDialogState.Media.Similar,
        onNavigate = { onNavigate(Screen.Anime(it)) },
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    Statistics(
        stats = anime.stats,
        isVisible = state.dialogState is BaseDialogState.Media.Stats,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )
    // One dialog serves both lists: showCharacters picks list, title, scroll state and
    // destination, otherwise the author values are used. With showAuthors true it shows personAll
    // under text_authors and routes to Screen.Person(id.toLong()); with neither flag set it stays
    // hidden.
    ProfilesFull(
        list = if (state.showCharacters) anime.charactersAll else anime.personAll,
        isVisible = state.showCharacters || state.showAuthors,
        title = stringResource(
            if (state.showCharacters) Res.string.text_characters else Res.string.text_authors
        ),
        state = if (state.showCharacters) charactersState else authorsState,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = { id ->
            onNavigate(if (state.showCharacters) Screen.Character(id) else Screen.Person(id.toLong()))
        }
    )
    // Opening an image from the full grid stores Anime.Screenshots as the parent dialog, unlike
    // the preview row, so closing the viewer can return to the grid.
    Screenshots(
        list = anime.screenshots,
        onShowScreenshot = {
            onEvent(
                ContentDetailEvent.ToggleDialog(
                    BaseDialogState.Media.Image(
                        it,
                        BaseDialogState.Anime.Screenshots
                    )
                )
            )
        },
        state = screenshotsState,
        show = state.showScreenshots,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )
    // onHide casts dialogState to Media.Image, so it relies on being called only while the viewer
    // is visible. Tapping screenshot 3 in the grid sets Image(3, Anime.Screenshots), and hiding
    // then sends ToggleDialog(Anime.Screenshots), which reopens the grid.
    DialogImages(
        images = anime.screenshots,
        index = state.screenshot,
        isVisible = state.dialogState is BaseDialogState.Media.Image,
        onHide = {
            val parent = (state.dialogState as BaseDialogState.Media.Image).parentDialog
            onEvent(ContentDetailEvent.ToggleDialog(parent))
        }
    )
    DialogPoster(
        poster = anime.poster,
        isVisible = state.dialogState is BaseDialogState.Poster,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )
    Video(
        map = anime.videoGrouped,
        show = state.dialogState is BaseDialogState.Anime.Video,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    // Unlike the overlays above, these sheets and the rate dialog are composed only while their
    // own state is active; any other state composes nothing here.
    when (state.dialogState) {
        BaseDialogState.Sheet -> BottomSheet(
            url = anime.url,
            links = anime.links.isNotEmpty(),
            onEvent = onEvent
        )

        // Hiding the links sheet returns to the main sheet instead of closing everything.
        BaseDialogState.Media.Links -> LinksSheet(
            list = anime.links,
            onHide = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Sheet)) }
        )

        // isCreated tells the dialog whether a saved rate exists. Create uses the anime id, update
        // and delete use the saved rate id, and each call passes a callback that sends ChangeRate.
        BaseDialogState.Media.Rate -> DialogEditRate(
            newRate = newRate,
            type = LinkedType.ANIME,
            isCreated = rate != null,
            onEvent = rateModel::onEvent,
            create = { rateModel.create(anime.id, it) { onEvent(ContentDetailEvent.Media.ChangeRate) } },
            update = { rateModel.update(rate?.id.toString()) { onEvent(ContentDetailEvent.Media.ChangeRate) } },
            delete = { rateModel.delete(rate?.id.toString()) { onEvent(ContentDetailEvent.Media.ChangeRate) } },
            onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
        )
        else -> Unit
    }
    // Fandubbers and fansubbers share one sheet: showFandubbers selects the text_voices title with
    // fandubbers, otherwise text_subtitles with fansubbers.
    if (state.showSheetContent)
        ModalBottomSheet(
            onDismissRequest = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
            contentWindowInsets = { WindowInsets.systemBars }
        ) {
            val (title, list) = if (state.showFandubbers)
                Res.string.text_voices to anime.fandubbers else
                Res.string.text_subtitles to anime.fansubbers
            Text(
                text = stringResource(title), modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, bottom = 8.dp),
                style = MaterialTheme.typography.titleLarge
            )
            // No key is passed, so the rows are identified by their position in the list.
            LazyColumn {
                val content = AnimeViewItemContent(list)
                items(list.size, contentType = AnimeViewContentType(AnimeViewNoContentType, list)) { content(this, it) }
            }
        }
}

/**
 * Inline preview section: a title row whose arrow calls onShow to open the full grid, then a
 * horizontal row of the first screenshots whose taps go to onShowScreenshot.
 */
@Composable
private fun Screenshots(
    list: List<String>,
    onShowScreenshot: (Int) -> Unit,
    onShow: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(
                title = stringResource(Res.string.text_screenshots),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            IconButton(onShow) {
                Icon(imageVector = Icons.Default.ArrowForward, contentDescription = null)
            }
        }
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only a short preview of the screenshots is shown in the row
            val items = list.take(6)
            val content = ScreenshotItemContent(items, onShowScreenshot)
            // The index serves as the key and is unique by construction; with 10 screenshots the
            // row holds indices 0 to 5.
            items(items.size, { it }, AnimeViewContentType(AnimeViewNoContentType, items)) { content(this, it) }
        }
    }
}

/**
 * Inline video section with the same header layout as the screenshot preview, but it shows the
 * whole list and hands the platform uri handler to each item.
 */
@Composable
private fun Video(
    list: List<Video>,
    onShow: () -> Unit
) {
    // LocalUriHandler.current needs a composable context, and the LazyRow content lambda is not
    // composable, so the handler is read here and passed down.
    val handler = LocalUriHandler.current
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(
                title = stringResource(Res.string.text_video),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            IconButton(onShow) {
                Icon(imageVector = Icons.Default.ArrowForward, contentDescription = null)
            }
        }
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val content = VideoItemContent(list, handler)
            // Keys come from each video's id through the cast lambda, so ids must be unique within
            // the row, because Compose throws on duplicate keys in one lazy layout.
            items(list.size, AnimeViewItemKey({ (it as Video).id }, list), AnimeViewContentType(AnimeViewNoContentType, list)) { content(this, it) }
        }
    }
}

/**
 * Full-screen variant: an adaptive grid of every screenshot inside AnimatedDialogScreen, visible
 * while show is true and closed through onHide.
 */
@Composable
private fun Screenshots(
    list: List<String>,
    state: LazyGridState,
    show: Boolean,
    onShowScreenshot: (Int) -> Unit,
    onHide: () -> Unit
) = AnimatedDialogScreen(
    show = show,
    title = stringResource(Res.string.text_screenshots),
    onHide = onHide
) {
    // Adaptive(160.dp) fits as many columns of at least 160dp as the width allows; on a 360dp
    // width with 4dp spacing that gives two columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = it.toContent(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val content = ScreenshotGridItemContent(list, onShowScreenshot)
        items(list.size, { it }, contentType = AnimeViewContentType(AnimeViewNoContentType, list)) { content(this, it) }
    }
}

/**
 * Full-screen video dialog: the grouped map becomes one grid, with a sticky header before each
 * kind's videos in the map's iteration order.
 */
@Composable
private fun Video(
    map: Map<VideoKind, List<Video>>,
    show: Boolean,
    onHide: () -> Unit,
) = AnimatedDialogScreen(
    show = show,
    title = stringResource(Res.string.text_video),
    onHide = onHide
) {
    // Read outside the grid builder for the same reason as in the inline section: the builder
    // lambda cannot read composition locals.
    val handler = LocalUriHandler.current
    // The dialog's padding goes on the modifier, while the extra 8dp sits inside the scrollable
    // content so items are not clipped at the edges.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(120.dp),
        modifier = Modifier.padding(it),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        map.forEach { (kind, list) ->
            stickyHeader {
                TextStickyHeader(stringResource(kind.title))
            }
            val content = VideoGridItemContent(list, handler)
            // All kinds share one grid, so video ids must be unique across every group, not only
            // within one list.
            items(list.size, AnimeViewItemKey({ (it as Video).id }, list), contentType = AnimeViewContentType(AnimeViewNoContentType, list)) { content(this, it) }
        }
    }
}
