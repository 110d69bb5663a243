/*
 * rememberCommentListState collects the paged comments, wraps them in CommentListState, and feeds
 * each comment event into onEvent. Readers then resolve each paged comment through get.
 */
package org.cyvolor.shikiapp.shared.utils.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.paging.PagingData
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.models.ui.Comment

// The paged comments plus the changes made since they loaded: new ones on top, edited ones replaced, deleted
// ones (null) hidden.
class CommentListState(val items: LazyPagingItems<Comment>) {
    val created = mutableStateListOf<Comment>()
    private val changed = mutableStateMapOf<Long, Comment?>()

    /**
     * The key check separates a deletion, stored as null, from no change. A deleted id gives null,
     * an updated id gives the new comment, and any other id returns the paged one.
     */
    fun get(comment: Comment): Comment? = if (comment.id in changed) changed[comment.id] else comment

    fun onEvent(event: CommentEvent) {
        // Created comments are inserted at index 0, so the newest local comment lists first.
        when (event) {
            is CommentEvent.Created -> created.add(0, event.comment)
            is CommentEvent.Updated -> changed[event.comment.id] = event.comment
            is CommentEvent.Deleted -> changed[event.id] = null
        }
    }
}

@Composable
fun rememberCommentListState(comments: Flow<PagingData<Comment>>, commentEvent: Flow<CommentEvent>): CommentListState {
    val items = comments.collectAsLazyPagingItems()
    // Keyed on items, so a new paging items object builds a new state and drops local changes.
    val state = remember(items) { CommentListState(items) }
    // Restarts collection when the state or the event flow changes, cancelling the old collector.
    LaunchedEffect(state, commentEvent) { commentEvent.collect(state::onEvent) }
    return state
}
