/*
 * Shows a club's detail page: its header, a menu of related content lists, its description, and a
 * comments panel. ClubScreen gets a ClubViewModel and collects its response, state and paged
 * content, then hands them to ClubView once AnimatedScreen has data. ClubView and its helpers
 * never change dialogs themselves; each tap sends a ContentDetailEvent back through onEvent, and
 * the single dialogState in ClubState decides which poster, image, list, sheet or comments dialog
 * is visible. The one exception is the description image viewer, which is kept in local Compose
 * state. Join and leave results come back through joinChannel and are shown as toasts.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import kotlinx.coroutines.flow.collectLatest
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.ClubState
import org.cyvolor.shikiapp.shared.models.states.showContent
import org.cyvolor.shikiapp.shared.models.ui.Club
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.asSource
import org.cyvolor.shikiapp.shared.models.viewModels.ClubViewModel
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedDialogScreen
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.CircleBorderedImage
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.ui.templates.ContentList
import org.cyvolor.shikiapp.shared.ui.templates.DialogImage
import org.cyvolor.shikiapp.shared.ui.templates.DialogImages
import org.cyvolor.shikiapp.shared.ui.templates.DialogPoster
import org.cyvolor.shikiapp.shared.ui.templates.MenuItems
import org.cyvolor.shikiapp.shared.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.shared.ui.templates.about
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.extensions.toContentLarge
import org.cyvolor.shikiapp.shared.utils.rememberToastState
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.cyvolor.shikiapp.shared.utils.ui.rememberWindowSize
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_description

@Composable
fun ClubScreen(
    onNavigate: (Screen) -> Unit, onBack: () -> Unit
) {
    // The initializer runs only when the store has no ClubViewModel yet, and
    // createSavedStateHandle must be called inside it because it reads the CreationExtras passed
    // to the factory.
    val model: ClubViewModel = viewModel(factory = viewModelFactory {
        initializer { ClubViewModel(createSavedStateHandle()) }
    })
    // Both flows are collected only while the lifecycle is at least STARTED, so updates stop while
    // the screen is in the background.
    val response by model.response.collectAsStateWithLifecycle()
    val clubState by model.state.collectAsStateWithLifecycle()
    // The paged content is collected here at screen level rather than inside the dialog, so the
    // loaded pages outlive each opening and closing of a content list.
    val items = model.content.collectAsLazyPagingItems()
    val toast = rememberToastState()

    // Club::comments is passed so the content lambda receives the loaded club and its comments as
    // separate values.
    AnimatedScreen(response = response, loadData = model::loadData, Club::comments) { club, comments ->
        ClubView(
            club = club,
            state = clubState,
            items = items,
            onEvent = model::onEvent,
            onNavigate = onNavigate,
            onBack = onBack
        )
        // The comment list state combines the loaded comments with the model's commentEvent
        // stream, so sends, edits and deletions can update what the panel shows.
        val state = rememberCommentListState(
            comments = comments,
            commentEvent = model.commentEvent
        )
        // The comments panel is always composed but is visible only while dialogState is Comments;
        // dismissing it sets the dialog to null rather than going back to a previous one.
        Comments(
            state = state,
            isVisible = clubState.dialogState is BaseDialogState.Comments,
            isSending = clubState.isSendingComment,
            onDismiss = { model.onEvent(ContentDetailEvent.ToggleDialog(null)) },
            onNavigate = onNavigate,
            onCreate = { comment, isOffTopic ->
                model.onEvent(ContentDetailEvent.CreateComment(comment, isOffTopic))
            },
            onUpdate = { id, comment, isOffTopic ->
                model.onEvent(ContentDetailEvent.UpdateComment(id, comment, isOffTopic))
            },
            onDelete = { id ->
                model.onEvent(ContentDetailEvent.DeleteComment(id))
            }
        )
    }

    // Keyed on the channel, so collection restarts only if a different channel instance appears;
    // collectLatest cancels an unfinished show call when a newer message arrives.
    LaunchedEffect(model.joinChannel) {
        model.joinChannel.collectLatest { toast.show(it) }
    }
}

@Composable
private fun ClubView(
    club: Club,
    state: ClubState,
    items: LazyPagingItems<BasicContent>,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    // The pair holds the description's image list and the tapped index, and null means the viewer
    // is hidden; this lives outside the ViewModel, so it does not replace the current dialogState.
    var detailImages by remember { mutableStateOf<Pair<List<CommentContent.ImageContent>, Int>?>(null) }

    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = {
            NavigationIcon(onClick = onBack)
        }, actions = {
            IconButton(onClick = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Comments)) }) {
                Icon(Icons.AutoMirrored.Outlined.Comment, null)
            }
            IconButton(onClick = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Sheet)) }) {
                Icon(Icons.Outlined.MoreVert, null)
            }
        })
    }) { innerPadding ->
        LazyColumn(contentPadding = innerPadding.toContentLarge()) {
            item {
                ClubProfileHeader(
                    name = club.name, image = club.image,
                    onOpenPoster = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Poster)) })
            }
            item {
                HorizontalDivider()
            }
            item {
                // Each menu entry is itself a dialog state, so a tap opens the content list for
                // that entry through the same toggle.
                val menu = BaseDialogState.Club.Menu.items
                MenuItems(
                    items = menu, titleMapper = BaseDialogState.Club.Menu::title
                ) { menuItem ->
                    onEvent(ContentDetailEvent.ToggleDialog(menuItem))
                }
            }
            // The divider sits inside the check, so a club without a description ends after the
            // menu with no trailing divider.
            if (club.description.isNotEmpty()) {
                item {
                    HorizontalDivider()
                }
                about(
                    title = Res.string.text_description,
                    text = club.description,
                    onOpenImage = { image, index ->
                        detailImages = image to index
                    })
            }
        }
    }

    // The full URL is preferred and the preview URL is the fallback; for example, tapping the
    // second of three images opens the viewer at index 1 with all three URLs.
    detailImages?.let { (images, current) ->
        DialogImages(
            images = images.map { it.fullUrl ?: it.previewUrl },
            index = current,
            isVisible = true,
            onHide = { detailImages = null })
    }

    // Hiding the CLUBS list reopens the bottom sheet, because that list is opened from the sheet;
    // hiding any other menu closes dialogs entirely.
    Content(
        items = items,
        state = state.dialogState,
        isVisible = state.showContent,
        onNavigate = onNavigate,
        onOpenImage = { image ->
            onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Club.Image(image)))
        },
        onHide = {
            onEvent(
                ContentDetailEvent.ToggleDialog(
                    dialog = if (state.dialogState == BaseDialogState.Club.Menu.CLUBS) BaseDialogState.Sheet
                    else null
                )
            )
        })

    // A missing club image becomes an empty string, so the poster dialog always gets a non-null
    // value.
    DialogPoster(
        poster = club.image.orEmpty(),
        isVisible = state.dialogState is BaseDialogState.Poster,
        onHide = { onEvent(ContentDetailEvent.ToggleDialog(null)) })
    // Closing a single image returns to the IMAGES list rather than to no dialog.
    DialogImage(
        image = state.image.orEmpty(),
        isVisible = state.dialogState is BaseDialogState.Club.Image,
        onHide = {
            onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Club.Menu.IMAGES))
        }
    )

    // The sheet is composed only while dialogState is Sheet, so any other state removes it from
    // the composition.
    if (state.dialogState is BaseDialogState.Sheet) {
        BottomSheet(
            isMember = state.isMember,
            onEvent = onEvent
        )
    }
}

@Composable
private fun ClubProfileHeader(name: String, image: String?, onOpenPoster: () -> Unit) {
    // With weight and fill set to false, a short name keeps its natural width and a long one takes
    // the space left after the image, wrapping to two lines and then ending in an ellipsis.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleBorderedImage(image, onOpenPoster)
        Text(
            text = name,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Shows the paged list for the selected club menu inside an animated dialog, using the menu entry
 * to choose the layout, the title and the navigation target.
 */
@Composable
private fun Content(
    items: LazyPagingItems<BasicContent>,
    state: BaseDialogState?,
    isVisible: Boolean,
    isCompactWindow: Boolean = rememberWindowSize().isCompact(),
    onNavigate: (Screen) -> Unit,
    onOpenImage: (String) -> Unit,
    onHide: () -> Unit
) {
    // Keeps the last shown dialog so its content stays while it is being hidden
    val persistState = remember { mutableStateOf(state) }
    if (state != null) {
        persistState.value = state
    }
    // The cast yields null when the last dialog was not a menu, such as Poster or Image, and then
    // no list is rendered.
    val menu = persistState.value as? BaseDialogState.Club.Menu
    // The dialog is shown when it is visible with a menu, or when the last state was a single
    // image. For example, with the persisted state CLUBS and isVisible false, it is hidden.
    val isImageDialog = (isVisible && menu != null) || persistState.value is BaseDialogState.Club.Image
    // With no menu the title is empty, rather than a resource lookup.
    val title = menu?.run { stringResource(title) }.orEmpty()
    // Each menu entry gets its own list and grid scroll state, so switching between menus keeps
    // each one's position; only the staggered grid state is shared.
    val listStates = BaseDialogState.Club.Menu.entries.associateWith {
        rememberLazyListState()
    }
    val gridStates = BaseDialogState.Club.Menu.entries.associateWith {
        rememberLazyGridState()
    }
    val staggeredState = rememberLazyStaggeredGridState()
    // The navigation callback ignores its second argument and builds the target from the menu
    // entry, so the same item id can lead to different screens depending on the menu.
    AnimatedDialogScreen(
        show = isImageDialog,
        title = title,
        onHide = onHide
    ) { contentPadding ->
        menu?.let { dialog ->
            ContentList(
                data = items.asSource(BasicContent::id),
                viewType = dialog.viewType,
                contentPadding = contentPadding,
                lazyListState = listStates.getValue(dialog),
                lazyGridState = gridStates.getValue(dialog),
                lazyStaggeredGridState = staggeredState,
                isCompactWindow = isCompactWindow,
                onNavigate = { id, _ -> onNavigate(dialog.navigateTo(id)) },
                onOpenImage = onOpenImage
            )
        }
    }
}

@Composable
private fun BottomSheet(isMember: Boolean, onEvent: (ContentDetailEvent) -> Unit) {
    // Dismissing the sheet by swipe or outside tap clears the dialog; the insets use the system
    // bars so content stays clear of them.
    ModalBottomSheet(
        onDismissRequest = { onEvent(ContentDetailEvent.ToggleDialog(null)) },
        contentWindowInsets = { WindowInsets.systemBars }
    ) {
        // Opening CLUBS replaces Sheet as the dialog state, which removes this sheet until the
        // CLUBS list is hidden and sends it back to Sheet.
        ListItem(
            headlineContent = {
                Text(text = "Клубы")
            },
            modifier = Modifier.clickable(
                onClick = { onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.Club.Menu.CLUBS)) }),
            leadingContent = {
                Icon(Icons.Outlined.Groups, null)
            },
            colors = ListItemDefaults.colors(
                containerColor = BottomSheetDefaults.ContainerColor,
                headlineColor = contentColorFor(BottomSheetDefaults.ContainerColor),
                leadingIconColor = contentColorFor(BottomSheetDefaults.ContainerColor)
            )
        )
        // Join and leave are offered only when a token is stored; without one the sheet shows just
        // the clubs entry.
        if (preferences.token != null) {
            // Membership decides which single action appears, so join and leave are never shown
            // together.
            if (isMember) {
                ListItem(headlineContent = {
                    Text(text = "Покинуть клуб")
                }, modifier = Modifier.clickable(
                    onClick = { onEvent(ContentDetailEvent.Club.LeaveClub) }
                ), leadingContent = {
                    Icon(Icons.Outlined.PersonRemove, null)
                }, colors = ListItemDefaults.colors(
                    containerColor = BottomSheetDefaults.ContainerColor,
                    headlineColor = contentColorFor(BottomSheetDefaults.ContainerColor),
                    leadingIconColor = contentColorFor(BottomSheetDefaults.ContainerColor)
                ))
            } else {
                ListItem(headlineContent = {
                    Text(text = "Присоединиться")
                }, modifier = Modifier.clickable(
                    onClick = { onEvent(ContentDetailEvent.Club.JoinClub) }
                ), leadingContent = {
                    Icon(Icons.Outlined.PersonAdd, null)
                }, colors = ListItemDefaults.colors(
                    containerColor = BottomSheetDefaults.ContainerColor,
                    headlineColor = contentColorFor(BottomSheetDefaults.ContainerColor),
                    leadingIconColor = contentColorFor(BottomSheetDefaults.ContainerColor)
                ))
            }
        }
    }
}
