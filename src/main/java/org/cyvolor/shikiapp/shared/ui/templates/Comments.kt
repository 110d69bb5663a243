package org.cyvolor.shikiapp.shared.ui.templates

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent
import org.cyvolor.shikiapp.shared.utils.ui.CommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.action_cancel
import shikiapp.composeapp.generated.resources.action_delete
import shikiapp.composeapp.generated.resources.action_edit
import shikiapp.composeapp.generated.resources.action_send
import shikiapp.composeapp.generated.resources.label_comment
import shikiapp.composeapp.generated.resources.text_comments
import shikiapp.composeapp.generated.resources.text_empty
import shikiapp.composeapp.generated.resources.text_offtopic

// Full-screen panel over the screen: the comments, and a field to write one or to edit an own one.
@Composable
fun Comments(
    state: CommentListState,
    isVisible: Boolean,
    isSending: Boolean,
    onDismiss: () -> Unit,
    onNavigate: (Screen) -> Unit,
    onCreate: (String, Boolean) -> Unit,
    onUpdate: (Long, String, Boolean) -> Unit,
    onDelete: (Long) -> Unit
) {
    if (!isVisible) return
    BackHandler(onBack = onDismiss)
    var text by rememberSaveable { mutableStateOf("") }
    var isOfftopic by rememberSaveable { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Long?>(null) }
    val items = state.items

    val item: @Composable (Comment) -> Unit = { comment ->
        CommentItem(
            comment = comment,
            onNavigate = onNavigate,
            onEdit = {
                editing = comment.id
                text = comment.body.filterIsInstance<CommentContent.TextContent>().joinToString("\n") { it.text.text }
                isOfftopic = comment.isOfftopic
            },
            onDelete = { onDelete(comment.id) }
        )
        HorizontalDivider()
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.imePadding()) {
            TopAppBar(
                title = { Text(stringResource(Res.string.text_comments)) },
                navigationIcon = { NavigationIcon(onDismiss) }
            )
            Box(Modifier.weight(1f)) {
                val refresh = items.loadState.refresh
                when {
                    state.created.isNotEmpty() || items.itemCount > 0 -> LazyColumn(Modifier.fillMaxSize()) {
                        items(state.created.mapNotNull(state::get)) { item(it) }
                        items(items.itemCount) { index -> items[index]?.let(state::get)?.let { item(it) } }
                    }

                    refresh is LoadState.Loading -> LoadingScreen()
                    refresh is LoadState.Error -> ErrorScreen(items::retry)
                    else -> Text(stringResource(Res.string.text_empty), Modifier.align(Alignment.Center))
                }
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                label = { Text(stringResource(Res.string.label_comment)) }
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = isOfftopic,
                    onClick = { isOfftopic = !isOfftopic },
                    label = { Text(stringResource(Res.string.text_offtopic)) }
                )
                Spacer(Modifier.weight(1f))
                if (editing != null) TextButton(onClick = { editing = null; text = "" }) {
                    Text(stringResource(Res.string.action_cancel))
                }
                if (isSending) CircularProgressIndicator(Modifier.padding(8.dp).size(32.dp))
                else IconButton(
                    onClick = {
                        editing?.let { onUpdate(it, text, isOfftopic) } ?: onCreate(text, isOfftopic)
                        editing = null
                        text = ""
                        isOfftopic = false
                    },
                    enabled = text.isNotBlank()
                ) { Icon(Icons.AutoMirrored.Filled.Send, stringResource(Res.string.action_send)) }
            }
        }
    }
}

@Composable
private fun CommentItem(comment: Comment, onNavigate: (Screen) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).clickable { onNavigate(Screen.User(comment.user.id)) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircleContentImage(comment.user.avatar, Modifier.size(40.dp))
                Column(Modifier.padding(horizontal = 8.dp)) {
                    Text(comment.user.nickname, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (comment.isOfftopic) "${comment.createdAt} · ${stringResource(Res.string.text_offtopic)}" else comment.createdAt,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (comment.canEdit) {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, stringResource(Res.string.action_edit)) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, stringResource(Res.string.action_delete)) }
            }
        }
        comment.body.forEach {
            when (it) {
                is CommentContent.TextContent -> Text(it.text)
                is CommentContent.ImageContent -> AnimatedAsyncImage(it.previewUrl, Modifier.heightIn(max = 200.dp))
            }
        }
    }
