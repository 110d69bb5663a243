/*
 * Shows a person's detail page. PersonScreen gets a PersonViewModel, collects its response and
 * state flows, and hands a successful Person to AnimatedScreen, which draws PersonView and the
 * comments overlay. PersonView builds a scrolling list of header, roles, related works and
 * characters, then places the full-list dialogs, poster dialog and bottom sheet beside it. Which
 * overlay appears depends on state.dialogState: each opens through ContentDetailEvent.ToggleDialog
 * with a target and closes with ToggleDialog(null). User actions reach the model through its
 * onEvent, and navigation is passed up through onNavigate.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.PersonState
import org.cyvolor.shikiapp.shared.models.ui.Person
import org.cyvolor.shikiapp.shared.models.viewModels.PersonViewModel
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.BottomSheet
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.ui.templates.DialogPoster
import org.cyvolor.shikiapp.shared.ui.templates.LinkListener
import org.cyvolor.shikiapp.shared.ui.templates.Names
import org.cyvolor.shikiapp.shared.ui.templates.ParagraphTitle
import org.cyvolor.shikiapp.shared.ui.templates.Poster
import org.cyvolor.shikiapp.shared.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.shared.ui.templates.RelatedFull
import org.cyvolor.shikiapp.shared.ui.templates.ScaffoldContent
import org.cyvolor.shikiapp.shared.ui.templates.profiles
import org.cyvolor.shikiapp.shared.ui.templates.related
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_birthday
import shikiapp.composeapp.generated.resources.text_characters
import shikiapp.composeapp.generated.resources.text_deathday
import shikiapp.composeapp.generated.resources.text_roles

@Composable
fun PersonScreen(
    onNavigate: (Screen) -> Unit,
    back: () -> Unit
) {
    // The factory lambda builds a SavedStateHandle from the creation extras and passes it to the
    // constructor; viewModel keeps one instance per owner across recompositions.
    val model = viewModel { PersonViewModel(createSavedStateHandle()) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val response by model.response.collectAsStateWithLifecycle()
    val state by model.state.collectAsStateWithLifecycle()

    // The URL is read lazily from the current response; any response other than Success yields
    // null.
    LinkListener(model.openLink) {
        (response as? Response.Success)?.data?.url
    }

    // Person::comments tells AnimatedScreen how to pull the comment data out of the loaded Person;
    // the content lambda receives both.
    AnimatedScreen(
        response = response,
        loadData = model::loadData,
        comments = Person::comments
    ) { data, comments ->
        PersonView(
            person = data,
            state = state,
            onEvent = model::onEvent,
            onNavigate = onNavigate,
            onBack = back
        )
        // Combines the comment data with the model's commentEvent stream into one list state for
        // the Comments overlay.
        val commentState = rememberCommentListState(comments, model.commentEvent)
        val dialogState = state.dialogState

        // Shown only while dialogState is BaseDialogState.Comments; each callback wraps its
        // arguments in a ContentDetailEvent for the model.
        Comments(
            state = commentState,
            isVisible = dialogState is BaseDialogState.Comments,
            isSending = state.isSendingComment,
            onDismiss = { model.onEvent(ContentDetailEvent.ToggleDialog(null)) },
            onNavigate = onNavigate,
            onCreate = { text, offTopic -> model.onEvent(ContentDetailEvent.CreateComment(text, offTopic)) },
            onUpdate = { id, text, offTopic -> model.onEvent(ContentDetailEvent.UpdateComment(id, text, offTopic)) },
            onDelete = { id -> model.onEvent(ContentDetailEvent.DeleteComment(id)) }
        )
    }
}

@Composable
private fun PersonView(
    person: Person,
    state: PersonState,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    // The second argument is passed positionally as null; the trailing lambda adds the lazy list
    // items.
    ScaffoldContent(
        title = { Text(person.jobTitle) },
        null,
        isFavoured = person.favoured,
        onNavigateBack = onBack,
        onToggleFavorite = { onEvent(ContentDetailEvent.Person.ToggleFavourite(person.personKind)) },
        onEvent = onEvent
    ) {
        // Tapping the poster sets dialogState to Poster, which makes DialogPoster below visible.
        item { PersonHeader(person = person, onOpenPoster = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Poster)) }) }
        item { Roles(list = person.grouppedRoles) }
        // The onEvent lambda ignores its argument and always opens Media.Related, which
        // RelatedFull then renders from relatedMap rather than relatedList.
        related(
            related = person.relatedList,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Related)) },
            onNavigate = onNavigate
        )
        // Items navigate straight to Screen.Character with the tapped value, while the section's
        // own action opens the full Media.Characters dialog.
        profiles(
            list = person.characters,
            title = Res.string.text_characters,
            onEvent = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Media.Characters)) },
            onNavigate = { onNavigate(Screen.Character(it)) }
        )
    }

    // The list state is remembered here, outside the dialog, so its scroll position survives while
    // the dialog is hidden.
    ProfilesFull(
        list = person.characters,
        isVisible = state.dialogState is BaseDialogState.Media.Characters,
        title = stringResource(Res.string.text_characters),
        state = rememberLazyListState(),
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = { onNavigate(Screen.Character(it)) })

    RelatedFull(
        map = person.relatedMap,
        isVisible = state.dialogState is BaseDialogState.Media.Related,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        onNavigate = onNavigate
    )

    DialogPoster(
        poster = person.image,
        isVisible = state.dialogState is BaseDialogState.Poster,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    // Unlike the other overlays, which take isVisible, the sheet is composed only while
    // dialogState is Sheet.
    if (state.dialogState is BaseDialogState.Sheet) BottomSheet(
        url = person.url,
        urlSite = person.website,
        onEvent = onEvent
    )
}

@Composable
private fun PersonHeader(
    person: Person,
    onOpenPoster: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 130dp width with a 2:3 aspect ratio gives a 195dp tall poster; Crop fills that box
        // without letterboxing.
        Poster(
            posterUrl = person.image,
            modifier = Modifier
                .width(130.dp)
                .aspectRatio(2f / 3f),
            contentScale = ContentScale.Crop,
            onClick = onOpenPoster
        )

        // weight(1f) gives this column all width left after the 130dp poster and the 16dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Names(
                russian = person.russian,
                english = person.english,
                japanese = person.japanese
            )

            // The divider appears only when at least one date follows it, so names are never
            // followed by a lone line.
            if (person.birthday != null || person.deathday != null) HorizontalDivider()

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                person.birthday?.let {
                    LabelInfoItem(
                        label = stringResource(Res.string.text_birthday),
                        value = it.asComposableString()
                    )
                }
                person.deathday?.let {
                    LabelInfoItem(
                        label = stringResource(Res.string.text_deathday),
                        value = it.asComposableString()
                    )
                }
            }
        }
    }
}

/**
 * Stacks a light, muted label above a semibold value, both aligned to the start; the caller's
 * modifier applies to the outer column.
 */
@Composable
fun LabelInfoItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Light
            )
        )

        Text(
            text = value,
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

@Composable
private fun Roles(list: List<List<String>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ParagraphTitle(stringResource(Res.string.text_roles))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each inner list is destructured by position: element 0 is the work title and element
            // 1 the role, extra elements are ignored, and a list shorter than two throws
            // IndexOutOfBoundsException. For example, ["Naruto", "Director"] shows "Naruto" on the
            // left and "Director" on the right.
            list.forEachIndexed { index, (workTitle, roleString) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the title take the remaining row width, pushing the role
                    // text to the end edge.
                    Text(
                        text = workTitle,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = roleString,
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }

                // Dividers go only between rows: with three rows, indices 0 and 1 get one and
                // index 2 does not; an empty list shows only the title.
                if (index < list.size - 1) HorizontalDivider()
            }
        }
    }
}
