/*
 * Renders Compose lists of dialogs, message cards and notifications, each with per-row controls to
 * toggle read state and delete. DialogList hands a Response to AnimatedScreen and lays out the
 * dialog list it gets back. Messages and Notifications read a LazyPagingItems and choose a
 * full-screen loading, error or empty state, or the list itself, from the refresh and append load
 * states. Rows are drawn by MessageCardItem or Notification, which remember the last confirmed
 * read flag so the background does not flip while a read change has no value. Button presses only
 * call the onMarkRead, onDelete and onNavigate callbacks, and the rows show whatever AsyncData
 * values are passed back in.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import org.cyvolor.shikiapp.shared.models.ui.list.Dialog
import org.cyvolor.shikiapp.shared.models.ui.list.Message
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_no_messages
import shikiapp.composeapp.generated.resources.vector_bookmark
import shikiapp.composeapp.generated.resources.vector_check
import shikiapp.composeapp.generated.resources.vector_delete

/**
 * AnimatedScreen receives the response and loadData and calls the content lambda with the dialog
 * list, which is then laid out as a full-size LazyColumn.
 */
@Composable
fun DialogList(
    dialogs: Response<List<Dialog>, Exception>,
    getDialog: (Long, Boolean) -> Unit,
    loadData: () -> Unit
) {
    AnimatedScreen(
        response = dialogs,
        loadData = loadData
    ) { dialogList ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Keying by id keeps each row's composition state with its dialog when the list
            // changes or reorders; LazyColumn throws if two dialogs share an id.
            items(dialogList, key = { it.id }) { dialog ->
                dialogItem(
                    dialog = dialog,
                    getDialog = getDialog
                )
            }
        }
    }
}

/**
 * One message row built on MediaListItem, showing the linked title's details plus a read toggle
 * and a delete button whose look follows the isRead and isDeleting async states.
 */
@Composable
private fun MessageCardItem(
    title: String,
    kind: Kind,
    season: ResourceText,
    score: String?,
    status: Status,
    image: String,
    isRead: AsyncData<Boolean>,
    isDeleting: AsyncData<Boolean>,
    onClick: () -> Unit,
    onMarkRead: (Int) -> Unit,
    onDelete: () -> Unit
) {
    // Holds the last known read flag across recompositions; it starts as false when the first
    // isRead has no value.
    val isReadState = remember { mutableStateOf(isRead.value ?: false) }
    // Every recomposition that sees a Success overwrites the remembered flag, so it keeps the
    // latest confirmed value.
    if(isRead is AsyncData.Success) isReadState.value = isRead.data

    // When isRead.value is null the remembered flag decides, so a row last confirmed as read keeps
    // the plain background instead of dropping to the unread tint.
    val isReadValue = isRead.value ?: isReadState.value
    // Read rows use the plain surface color; unread rows get surfaceVariant at 40% alpha to stand
    // out.
    val background = if(isReadValue) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4F)
    // The switch between the two colors fades over 300 ms rather than jumping.
    val animatedBackground by animateColorAsState(
        targetValue = background,
        animationSpec = tween(300)
    )

    MediaListItem(
        title = title,
        posterUrl = image,
        score = score,
        seriesKind = kind,
        yearText = season.asComposableString(),
        animeStatus = status,
        background = animatedBackground,
        onNavigate = onClick,
        trailingContent = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Animating on the whole AsyncData swaps between spinner and button whenever the
                // state type or its value changes.
                AnimatedContent(isRead) { targetState ->
                    when (targetState) {
                        is AsyncData.Loading -> CircularProgressIndicator(modifier = Modifier.size(40.dp))
                        is AsyncData.Success -> {
                            // The button sends the opposite of the current state: 0 for a read
                            // message, 1 for an unread one, with a bookmark icon when read and a
                            // check icon when unread.
                            val newValue = targetState.value
                            FilledTonalIconButton(
                                onClick = { onMarkRead(if (newValue) 0 else 1) }
                            ) {
                                VectorIcon(
                                    resource = if (newValue) Res.drawable.vector_bookmark else Res.drawable.vector_check,
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // A spinner shows while deletion is loading; the button appears only while the
                // value is false, so once deletion succeeds the slot stays empty and the row
                // cannot send another delete.
                AnimatedContent(isDeleting) { deletedState ->
                    when (deletedState) {
                        is AsyncData.Loading -> CircularProgressIndicator(modifier = Modifier.size(40.dp))
                        is AsyncData.Success -> {
                            if (!deletedState.value) {
                                FilledTonalIconButton(
                                    onClick = onDelete,
                                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                                        containerColor = MaterialTheme.colorScheme.errorContainer,
                                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                                    )
                                ) { VectorIcon(resource = Res.drawable.vector_delete) }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Paged list of messages that have linked content, each drawn by MessageCardItem; read, delete and
 * navigation actions are sent upward with the message id.
 */
@Composable
fun Messages(
    list: LazyPagingItems<Message>,
    onNavigate: (Screen) -> Unit,
    onMarkRead: (Long, Int) -> Unit,
    onDelete: (Long) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Every full-screen case also needs itemCount == 0, so a reload or failed reload over
        // items already on screen keeps the list visible instead of replacing it.
        val refresh = list.loadState.refresh
        when {
            refresh is LoadState.Loading && list.itemCount == 0 -> LoadingScreen(
                modifier = Modifier.background(MaterialTheme.colorScheme.surface)
            )

            refresh is LoadState.Error && list.itemCount == 0 -> ErrorScreen(
                loadData = list::retry
            )

            // The empty text appears only once refresh has finished and append reports the end of
            // pagination; before that, an empty list falls through to the else branch as a blank
            // LazyColumn.
            refresh is LoadState.NotLoading && list.itemCount == 0 && list.loadState.append.endOfPaginationReached -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = stringResource(Res.string.text_no_messages))
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // itemKey keys each slot by message id; placeholder slots that have no item
                    // yet get a key from the paging library instead.
                    items(
                        count = list.itemCount,
                        key = list.itemKey { it.id }
                    ) { index ->
                        val message = list[index]
                        message?.let { item ->
                            val linkedContent = item.linked
                            // A message whose linked content is null renders nothing, not even a
                            // divider.
                            linkedContent?.let { linked ->
                                MessageCardItem(
                                    title = linked.title,
                                    kind = linked.kind,
                                    season = linked.season,
                                    score = linked.score,
                                    status = linked.status,
                                    image = linked.poster,
                                    isRead = item.read,
                                    isDeleting = item.isDeleting,
                                    onClick = { onNavigate(linked.kind.linkedType.navigateTo(linked.id)) },
                                    onMarkRead = { onMarkRead(item.id, it) },
                                    onDelete = { onDelete(item.id) }
                                )
                                // Dividers go between rows, never after the last one.
                                if (index < list.itemCount - 1) {
                                    HorizontalDivider()
                                }
                            }
                        }
                    }

                    // While the next page loads, a spinner footer sits below the rows.
                    if (list.loadState.append is LoadState.Loading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) { CircularProgressIndicator() }
                        }
                    }

                    // A failed page load shows ErrorScreen inline at the end of the list, and its
                    // retry hook calls list.retry.
                    if (list.loadState.append is LoadState.Error) {
                        item { ErrorScreen(list::retry) }
                    }
                }
            }
        }
    }
}

/**
 * One notification: a header with the sender's avatar, nickname and time plus the read and delete
 * controls, then the HTML body. Everything sits on a background that fades between read and unread
 * colors.
 */
@Composable
private fun Notification(
    message: Message,
    modifier: Modifier = Modifier,
    onMarkRead: (Long, Int) -> Unit,
    onDelete: (Long) -> Unit,
    onNavigate: (Screen) -> Unit,
) {
    // The same remembered read flag as in MessageCardItem, kept current from each Success and used
    // whenever message.read has no value.
    val isReadState = remember { mutableStateOf(message.read.value ?: false) }
    if(message.read is AsyncData.Success) isReadState.value = (message.read as AsyncData.Success<Boolean>).data

    val isReadValue = message.read.value ?: isReadState.value
    val background = if(isReadValue) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4F)
    val animatedBackground by animateColorAsState(
        targetValue = background,
        animationSpec = tween(300)
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(animatedBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the header row opens the sender's user screen.
                    onNavigate(Screen.User(message.from.id))
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircleContentImage(
                url = message.from.avatar,
                modifier = Modifier.size(56.dp),
            )

            Spacer(modifier = Modifier.width(12.dp))

            Column {
                Text(
                    text = message.from.nickname,
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    text = message.createdAt,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    ),
                )
            }

            // The weighted spacer takes the free width, pushing the buttons to the end of the row.
            Spacer(modifier = Modifier.weight(1F))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A read message sends 0 and shows a bookmark icon; any other value, including
                // null, sends 1 and shows a check.
                when (val read = message.read) {
                    AsyncData.Loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp)
                        )
                    }
                    is AsyncData.Success -> {
                        if(read.value == true) {
                            FilledTonalIconButton(
                                onClick = { onMarkRead(message.id, 0) }
                            ) { VectorIcon(resource = Res.drawable.vector_bookmark) }
                        } else {
                            FilledTonalIconButton(
                                onClick = { onMarkRead(message.id, 1) }
                            ) { VectorIcon(resource = Res.drawable.vector_check) }
                        }
                    }
                }

                when (val deleting = message.isDeleting) {
                    AsyncData.Loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(40.dp)
                        )
                    }
                    is AsyncData.Success -> {
                        // The delete button shows only when the value is exactly false; null or
                        // true leaves the slot empty.
                        if(deleting.value == false) {
                            FilledTonalIconButton(
                                onClick = { onDelete(message.id) },
                                colors = IconButtonDefaults.filledTonalIconButtonColors(
                                    containerColor = MaterialTheme.colorScheme.errorContainer,
                                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                                )
                            ) { VectorIcon(resource = Res.drawable.vector_delete) }
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The message body is rendered as HTML below the header.
        HtmlContent(html = message.body)
    }
}

/**
 * Paged notification list with the same loading, error, empty and footer handling as Messages,
 * except that every non-null message is drawn as a Notification.
 */
@Composable
fun Notifications(
    list: LazyPagingItems<Message>,
    onMarkRead: (Long, Int) -> Unit,
    onDelete: (Long) -> Unit,
    onNavigate: (Screen) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        val refresh = list.loadState.refresh
        when {
            refresh is LoadState.Loading && list.itemCount == 0 -> LoadingScreen(
                modifier = Modifier.background(MaterialTheme.colorScheme.surface)
            )

            refresh is LoadState.Error && list.itemCount == 0 -> ErrorScreen(
                loadData = list::retry
            )

            refresh is LoadState.NotLoading && list.itemCount == 0 && list.loadState.append.endOfPaginationReached -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = stringResource(Res.string.text_no_messages))
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    items(
                        count = list.itemCount,
                        key = list.itemKey { it.id },
                    ) { index ->
                        val message = list[index]
                        message?.let {
                            Notification(
                                message = it,
                                modifier = Modifier.animateItem(),
                                onMarkRead = onMarkRead,
                                onDelete = onDelete,
                                onNavigate = onNavigate
                            )
                            // As in Messages, dividers separate rows and none follows the last
                            // one.
                            if (index < list.itemCount - 1) {
                                HorizontalDivider()
                            }
                        }
                    }

                    if (list.loadState.append is LoadState.Loading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) { CircularProgressIndicator() }
                        }
                    }

                    if (list.loadState.append is LoadState.Error) {
                        // An append error leaves the loaded notifications in place and adds a
                        // retry screen at the bottom.
                        item { ErrorScreen(list::retry) }
                    }
                }
            }
        }
    }
}
