/*
 * Shared comment plumbing for the detail ViewModels. pager builds forward-only, page-numbered
 * Paging flows, and commentPager uses it for a topic's comments. toCommentContent splits comment
 * HTML into text and image blocks, and onCommentEvent sends create, update and delete requests.
 * Results flow back to the screens as CommentEvent values through the caller's channel.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.models.ui.UserBrief
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.shared.network.client.comments
import org.cyvolor.shikiapp.shared.network.client.createComment
import org.cyvolor.shikiapp.shared.network.client.deleteComment
import org.cyvolor.shikiapp.shared.network.client.updateComment
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

// Pages 1, 2, ... of ApiRoutes.LIMIT items; a short page is the last one.
fun <T : Any> pager(load: suspend (page: Int) -> List<T>): Flow<PagingData<T>> =
    Pager(PagingConfig(ApiRoutes.LIMIT, initialLoadSize = ApiRoutes.LIMIT, enablePlaceholders = false)) {
        object : PagingSource<Int, T>() {
            /**
             * There is no refresh key, so a refresh starts again from page 1.
             */
            override fun getRefreshKey(state: PagingState<Int, T>): Int? = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> = try {
                val page = params.key ?: 1
                val list = load(page)
                // There is no previous key, so loading only goes forward. A full page of LIMIT
                // items asks for page+1 and a shorter one ends the list. When the total is an
                // exact multiple of LIMIT, the last request returns an empty page.
                LoadResult.Page(list, null, if (list.size < ApiRoutes.LIMIT) null else page + 1)
            } catch (e: Exception) {
                // Errors become LoadResult.Error, so Paging shows an error state and can retry
                // instead of crashing the collector.
                LoadResult.Error(e)
            }
        }
    }.flow

/**
 * type defaults to Topic; comment owners of other kinds pass their own type.
 */
fun commentPager(id: Long, type: String = "Topic") = pager { page -> comments(type, id, page).map { it.toComment() } }

/**
 * Group 1 is the optional href of the surrounding link, and group 2 is the image src.
 */
private val image = Regex("""(?:<a [^>]*href="([^"]*)"[^>]*>\s*)?<img [^>]*src="([^"]*)"[^>]*>(?:\s*</a>)?""")

// HTML split into text blocks and images (a link around an image is its full size).
fun String?.toCommentContent(): List<CommentContent> {
    val html = orEmpty()
    // An empty href means the image has no full-size link.
    val images = image.findAll(html).map { CommentContent.ImageContent(it.groupValues[2], it.groupValues[1].ifEmpty { null }) }.toList()
    // Splitting by the same regex gives one more text piece than there are images, so piece i is
    // followed by image i. For example, "a<img src=x>b" yields text a, image x, text b. Blank
    // pieces are dropped, and null input yields an empty list.
    return html.split(image).flatMapIndexed { i, text ->
        listOfNotNull(text.takeIf { it.isNotBlank() }?.let { CommentContent.TextContent(it.fromHtml()) }, images.getOrNull(i))
    }
}

fun org.cyvolor.shikiapp.shared.models.data.Comment.toComment() = Comment(
    id, UserBrief(user.id, user.nickname, user.avatar), Formatter.convertDate(createdAt), htmlBody.toCommentContent(),
    isOfftopic, user.id == preferences.userId
)

// Create/Update/DeleteComment on the topic (type User: a profile's wall); sending shows the progress, the result
// goes to the list through events.
fun ViewModel.onCommentEvent(
    event: ContentDetailEvent, id: Long, events: Channel<CommentEvent>, type: String = "Topic", sending: (Boolean) -> Unit
) {
    viewModelScope.launch {
        // sending(true) runs first and sending(false) after the request on success and failure
        // alike, because runCatching absorbs the error.
        sending(true)
        runCatching {
            when (event) {
                is ContentDetailEvent.CreateComment -> CommentEvent.Created(createComment(type, id, event.text, event.isOfftopic).toComment())
                is ContentDetailEvent.UpdateComment -> CommentEvent.Updated(updateComment(event.id, event.text, event.isOfftopic).toComment())
                is ContentDetailEvent.DeleteComment -> CommentEvent.Deleted(event.id.also { deleteComment(it) })
                else -> null
            }
        }.getOrNull()?.let { events.send(it) }
        sending(false)
    }
}
