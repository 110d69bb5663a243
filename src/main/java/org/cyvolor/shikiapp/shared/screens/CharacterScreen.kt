/*
 * Shows a character's detail page. The screen collects the view model's response and state, hands
 * the loaded character to a private view, and draws the comment dialog on top of it. The view
 * builds a scrolling list of poster, names, description, related media and voice actors, then adds
 * the full-list dialogs, the poster dialog and a sheet. Every user action goes back to the view
 * model's onEvent as a ContentDetailEvent, so which dialog shows depends only on the state's
 * dialogState.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.CharacterState
import org.cyvolor.shikiapp.shared.models.ui.Character
import org.cyvolor.shikiapp.shared.models.viewModels.CharacterViewModel
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.BottomSheet
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.ui.templates.DialogPoster
import org.cyvolor.shikiapp.shared.ui.templates.LinkListener
import org.cyvolor.shikiapp.shared.ui.templates.Names
import org.cyvolor.shikiapp.shared.ui.templates.Poster
import org.cyvolor.shikiapp.shared.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.shared.ui.templates.RelatedFull
import org.cyvolor.shikiapp.shared.ui.templates.ScaffoldContent
import org.cyvolor.shikiapp.shared.ui.templates.description
import org.cyvolor.shikiapp.shared.ui.templates.profiles
import org.cyvolor.shikiapp.shared.ui.templates.related
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_seyu

@Composable
fun CharacterScreen(
    onNavigate: (Screen) -> Unit,
    back: () -> Unit
) {
    // The factory builds the view model with a SavedStateHandle taken from the creation extras.
    // Because viewModel caches per store owner, the factory runs only when no instance exists yet.
    val model = viewModel<CharacterViewModel> {
        CharacterViewModel(createSavedStateHandle())
    }
    val response = model.response.collectAsStateWithLifecycle()
    val state = model.state.collectAsStateWithLifecycle()
    // The link lambda yields the character's url only after a successful load. While loading or
    // after an error the safe cast gives null.
    LinkListener(model.openLink) {
        (response.value as? Response.Success)?.data?.url
    }
    // loadData is passed as a reference so AnimatedScreen can trigger the load itself. The
    // comments selector pulls the comment data out of the loaded response, and the content lambda
    // gets it beside the character.
    AnimatedScreen(
        response = response.value,
        loadData = model::loadData,
        comments = { it.comments }
    ) { character, comments ->
        CharacterView(
            character = character,
            state = state.value,
            onEvent = remember(model) { model::onEvent },
            onNavigate = onNavigate,
            onBack = back
        )
        // Each callback is wrapped in remember(model), so the lambda keeps its identity across
        // recompositions while the model stays the same. The dialog opens only while dialogState
        // is BaseDialogState.Comments, and closing it sends ToggleDialog(null).
        Comments(
            state = rememberCommentListState(comments, model.commentEvent),
            isVisible = state.value.dialogState is BaseDialogState.Comments,
            isSending = state.value.isSendingComment,
            onDismiss = remember(model) { { model.onEvent(ContentDetailEvent.ToggleDialog(null)) } },
            onNavigate = onNavigate,
            onCreate = remember(model) { { body, isSpoiler -> model.onEvent(ContentDetailEvent.CreateComment(body, isSpoiler)) } },
            onUpdate = remember(model) { { id, body, isSpoiler -> model.onEvent(ContentDetailEvent.UpdateComment(id, body, isSpoiler)) } },
            onDelete = remember(model) { { id -> model.onEvent(ContentDetailEvent.DeleteComment(id)) } }
        )
    }
}

@Composable
private fun CharacterView(
    character: Character,
    state: CharacterState,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    // Arguments are positional: the favoured flag and the ToggleFavourite lambda drive the
    // favourite action, and onEvent is passed through as well.
    ScaffoldContent(
        {},
        null,
        character.favoured,
        onBack,
        { onEvent(ContentDetailEvent.Character.ToggleFavourite) },
        onEvent
    ) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping the poster sets dialogState to Poster, which makes the DialogPoster
                // further down visible.
                Poster(
                    posterUrl = character.poster,
                    onClick = remember(onEvent) { { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Poster)) } }
                )
                Names(character.russian, character.japanese, character.altName)
            }
        }
        description(character.description)
        related(
            related = character.relatedList,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Related)) },
            onNavigate = onNavigate
        )
        // Person ids are converted with toLong before a Screen.Person is built. The same
        // conversion is used in the full list below, so both paths open the same screen.
        profiles(
            list = character.seyu,
            title = Res.string.text_seyu,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Authors)) },
            onNavigate = { onNavigate(Screen.Person(it.toLong())) }
        )
    }
    // These dialogs sit outside the scaffold's list and are always composed. Their isVisible
    // checks use distinct dialogState types, so at most one of them shows at a time.
    RelatedFull(
        map = character.relatedMap,
        isVisible = state.dialogState is BaseDialogState.Media.Related,
        onHide = remember(onEvent) { { onEvent(ContentDetailEvent.ToggleDialog(null)) } },
        onNavigate = onNavigate
    )
    ProfilesFull(
        list = character.seyu,
        isVisible = state.dialogState is BaseDialogState.Media.Authors,
        title = stringResource(Res.string.text_seyu),
        state = rememberLazyListState(),
        onHide = remember(onEvent) { { onEvent(ContentDetailEvent.ToggleDialog(null)) } },
        onNavigate = remember(onNavigate) { { onNavigate(Screen.Person(it.toLong())) } }
    )
    DialogPoster(
        poster = character.poster,
        isVisible = state.dialogState is BaseDialogState.Poster,
        onHide = remember(onEvent) { { onEvent(ContentDetailEvent.ToggleDialog(null)) } }
    )
    // Unlike the dialogs above, the bottom sheet has no visibility flag. It is composed only while
    // the state is Sheet and removed otherwise.
    if (state.dialogState is BaseDialogState.Sheet) {
        BottomSheet(character.url, onEvent = onEvent)
    }
}
