/*
 * Shows a manga detail screen. MangaScreen gets a MangaViewModel, collects its response and state,
 * and passes a loaded Manga and its comments to MangaView and the comments sheet. MangaView builds
 * the scrolling sections inside ScaffoldContent, then adds full-list sheets and dialogs. Each of
 * these is shown only when the shared dialogState matches its case, and each one's hide action
 * sends ToggleDialog(null). Rate editing runs through a separate UserRateViewModel, and its
 * completion callbacks report ChangeRate back through onEvent.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.MangaState
import org.cyvolor.shikiapp.shared.models.states.showAuthors
import org.cyvolor.shikiapp.shared.models.states.showCharacters
import org.cyvolor.shikiapp.shared.models.ui.Manga
import org.cyvolor.shikiapp.shared.models.viewModels.MangaViewModel
import org.cyvolor.shikiapp.shared.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.BottomSheet
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.ui.templates.DialogEditRate
import org.cyvolor.shikiapp.shared.ui.templates.DialogPoster
import org.cyvolor.shikiapp.shared.ui.templates.LinkListener
import org.cyvolor.shikiapp.shared.ui.templates.LinksSheet
import org.cyvolor.shikiapp.shared.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.shared.ui.templates.RelatedFull
import org.cyvolor.shikiapp.shared.ui.templates.ScaffoldContent
import org.cyvolor.shikiapp.shared.ui.templates.SimilarFull
import org.cyvolor.shikiapp.shared.ui.templates.Statistics
import org.cyvolor.shikiapp.shared.ui.templates.genres
import org.cyvolor.shikiapp.shared.ui.templates.info
import org.cyvolor.shikiapp.shared.ui.templates.profiles
import org.cyvolor.shikiapp.shared.ui.templates.related
import org.cyvolor.shikiapp.shared.ui.templates.summary
import org.cyvolor.shikiapp.shared.ui.templates.title
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_authors
import shikiapp.composeapp.generated.resources.text_characters

/**
 * Entry composable for a manga page; navigation and back handling are passed in by the caller.
 */
@Composable
fun MangaScreen(
    onNavigate: (Screen) -> Unit,
    back: () -> Unit
) {
    // The factory runs only when this owner has no MangaViewModel yet, so recomposition reuses the
    // same instance and its saved-state handle.
    val viewModel = viewModel { MangaViewModel(createSavedStateHandle()) }

    val response = viewModel.response.collectAsStateWithLifecycle()
    val state = viewModel.state.collectAsStateWithLifecycle()
    val openLink = viewModel.openLink
    // The lambda yields the manga url only when the response is a Success; while loading or after
    // a failure it yields null.
    LinkListener(
        openLink
    ) {
        (response.value as? Response.Success<Manga, Throwable>)?.data?.url
    }
    // Manga::comments pulls the comment data out of the loaded manga, and the content lambda
    // receives both the manga and those comments.
    AnimatedScreen(
        response = response.value,
        loadData = viewModel::loadData,
        comments = Manga::comments
    ) {manga, comments ->
        MangaView(
            manga = manga,
            state = state.value,
            onEvent = viewModel::onEvent,
            onNavigate = onNavigate,
            onBack = back
        )
        // This is built inside the content lambda, so the comment list state only exists after a
        // manga has been delivered.
        val commentState = rememberCommentListState(comments, viewModel.commentEvent)
        // The sheet is visible only while dialogState is BaseDialogState.Comments; create, update
        // and delete are forwarded to the view model as events.
        Comments(
            state = commentState,
            isVisible = state.value.dialogState is BaseDialogState.Comments,
            isSending = state.value.isSendingComment,
            onDismiss = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(null)) },
            onNavigate = onNavigate,
            onCreate = { text, isOfftopic ->
                viewModel.onEvent(ContentDetailEvent.CreateComment(text, isOfftopic))
            },
            onUpdate = { id, text, isOfftopic ->
                viewModel.onEvent(ContentDetailEvent.UpdateComment(id, text, isOfftopic))
            },
            onDelete = { viewModel.onEvent(ContentDetailEvent.DeleteComment(it)) },
        )
    }
}

/**
 * Renders one loaded manga; the visibility of every overlay is derived from state.dialogState and
 * from the showCharacters and showAuthors flags.
 */
@Composable
private fun MangaView(
    manga: Manga,
    state: MangaState,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    // Rate editing has its own view model, separate from MangaViewModel, and exposes the draft as
    // newRate.
    val viewModel = viewModel { UserRateViewModel(createSavedStateHandle()) }
    // Null when the user has no rate for this manga; that null decides between creating and
    // updating in the rate dialog.
    val rate = manga.userRate.value

    val newRate = viewModel.newRate.collectAsStateWithLifecycle()
    val personsListState = rememberLazyListState()
    val charactersListState = rememberLazyListState()
    val similarListState = rememberLazyListState()

    // The Unit key runs this once when MangaView enters composition, so an existing rate is loaded
    // a single time and nothing is fetched when rate is null.
    LaunchedEffect(Unit) {
        rate?.let { viewModel.getRate(it, LinkedType.MANGA) }
    }

    // Sections in scope appear in the order they are called: title, info, genres, summary,
    // related, characters, then authors.
    ScaffoldContent(
        title = { Text(stringResource(manga.kindTitle)) },
        rate = manga.userRate,
        isFavoured = manga.favoured,
        onNavigateBack = onBack,
        onToggleFavorite = { onEvent(ContentDetailEvent.Media.Manga.ToggleFavourite(manga.kindEnum)) },
        onEvent = onEvent,
        scope = {
            title(manga.title)
            info(
                poster = manga.poster,
                kind = manga.kindString,
                score = manga.score,
                status = manga.status,
                airedOn = manga.airedOn,
                releasedOn = manga.releasedOn,
                volumes = manga.volumes,
                chapters = manga.chapters,
                isOngoing = manga.isOngoing,
                publisher = manga.publisher,
                onClick = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Poster)) },
            )

            genres(manga.genres)

            summary(
                similar = manga.similar,
                publisher = manga.publisher,
                linkedType = manga.kindEnum.linkedType,
                onEvent = onEvent,
                onNavigate = onNavigate
            )

            related(
                related = manga.related,
                onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Related)) },
                onNavigate = onNavigate
            )

            profiles(
                title = Res.string.text_characters,
                list = manga.charactersMain,
                onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Characters)) },
                onNavigate = { onNavigate(Screen.Character(it)) }
            )

            profiles(
                title = Res.string.text_authors,
                list = manga.personMain,
                onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Authors)) },
                onNavigate = { onNavigate(Screen.Person(it.toLong())) }
            )
        }
    )

    // Opened from the related section's ToggleDialog(BaseDialogState.Media.Related) event and
    // closed by ToggleDialog(null).
    RelatedFull(
        related = manga.related,
        chronology = manga.chronology,
        franchise = manga.franchiseList,
        isVisible = state.dialogState is BaseDialogState.Media.Related,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = onNavigate
    )

    // One sheet serves both characters and authors. For example, with showCharacters false and
    // showAuthors true, it shows personAll under text_authors, scrolls with personsListState and
    // navigates to Screen.Person.
    ProfilesFull(
        list = if ( state.showCharacters ) manga.charactersAll else manga.personAll,
        isVisible = state.showCharacters || state.showAuthors,
        title = stringResource( if ( state.showCharacters ) Res.string.text_characters else Res.string.text_authors ),
        state = if ( state.showCharacters ) charactersListState else personsListState,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = {
            onNavigate (
                if (state.showCharacters) {
                    Screen.Character(it)
                } else {
                    // Person ids are converted with toLong for Screen.Person, while character ids
                    // are passed to Screen.Character unchanged.
                    Screen.Person(it.toLong())
                }
            )
        }
    )

    // Has its own remembered list state, so its scroll position survives hiding and reopening
    // while MangaView stays composed.
    SimilarFull(
        similar = manga.similar,
        state = similarListState,
        isVisible = state.dialogState is BaseDialogState.Media.Similar,
        onNavigate = { onNavigate(Screen.Manga(it)) },
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    Statistics(
        stats = manga.stats,
        isVisible = state.dialogState is BaseDialogState.Media.Stats,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null) ) }
    )

    DialogPoster(
        poster = manga.poster,
        isVisible = state.dialogState is BaseDialogState.Poster,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    // Rate, Sheet and Links are composed only while they are active; every other case hits else,
    // which adds nothing because those overlays are handled by the isVisible flags above.
    when (val dialog = state.dialogState) {
        BaseDialogState.Media.Rate -> {
            // isCreated is true when a rate exists. create uses the manga id, while update and
            // delete address the existing rate by its id as a string.
            DialogEditRate(
                newRate = newRate.value,
                type = LinkedType.MANGA,
                isCreated = rate != null,
                onEvent = { viewModel.onEvent(it) },
                create = { viewModel.create(manga.id, it) {
                    onEvent(ContentDetailEvent.Media.ChangeRate)
                } },
                update = { viewModel.update(rate?.id.toString()) {
                    onEvent(ContentDetailEvent.Media.ChangeRate)
                } },
                delete = { viewModel.delete(rate?.id.toString()) {
                    onEvent(ContentDetailEvent.Media.ChangeRate)
                } },
                onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
            )
        }

        BaseDialogState.Sheet -> {
            // The last argument tells the sheet whether links exist, which it can use to decide
            // whether to offer the links entry.
            BottomSheet(manga.url, null, manga.links.isNotEmpty(), onEvent)
        }

        BaseDialogState.Media.Links -> {
            // Dismissing the links list switches dialogState back to Sheet instead of clearing it,
            // so the user returns to the bottom sheet.
            LinksSheet(manga.links) { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Sheet)) }
        }

        else -> dialog
    }

}
