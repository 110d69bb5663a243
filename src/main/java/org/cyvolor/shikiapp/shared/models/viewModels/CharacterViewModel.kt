/*
 * Backs the character screen. loadData fetches the character once and builds the Character model,
 * which includes its works as related entries, its seyu as cards and a comment pager on its topic.
 * onEvent handles dialog toggles, link opening, the favourite toggle and comment actions, and
 * ignores any other event. Two channels carry one-shot link signals and comment results to the UI.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.CharacterState
import org.cyvolor.shikiapp.shared.models.ui.Character
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.character
import org.cyvolor.shikiapp.shared.network.client.setFavourite
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.cyvolor.shikiapp.shared.utils.navigation.Screen

class CharacterViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val id = savedStateHandle.toRoute<Screen.Character>().id
    /**
     * Filled in during loadData and 0 until then, so comment actions sent earlier go to topic 0.
     */
    private var topic = 0L
    private val _response = MutableStateFlow<Response<Character, Exception>>(Response.Loading)
    val response = _response.asStateFlow()
    private val _state = MutableStateFlow(CharacterState())
    val state = _state.asStateFlow()
    private val link = Channel<Unit>(Channel.CONFLATED)
    val openLink = link.receiveAsFlow()
    private val comments = Channel<CommentEvent>(Channel.BUFFERED)
    val commentEvent = comments.receiveAsFlow()

    init {
        loadData()
    }

    /**
     * Runs in viewModelScope; any exception while fetching or mapping ends as Response.Error
     * instead of crashing.
     */
    fun loadData() = viewModelScope.load(_response) {
        val data = character(id)
        // Must be set before commentPager below captures it; a missing topic id becomes 0.
        topic = data.topicId ?: 0
        // Works with neither anime nor manga are dropped by toRelated. The list is kept flat and
        // also grouped by type.
        val related = data.works.toRelated()
        // Favoured starts as a settled Success so that toggleFavourite can read its value straight
        // away.
        Character(
            data.url, commentPager(topic), AsyncData.Success(data.favoured), data.image.original, data.russian, data.japanese,
            data.altname, data.descriptionHtml.fromHtml(), related, related.groupBy { it.type }, data.seyu.map { it.toContent() }
        )
    }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            is ContentDetailEvent.ToggleDialog -> _state.update { it.copy(dialogState = event.dialog) }
            // The dialog is closed in state before the link signal goes out.
            ContentDetailEvent.OpenLink -> _state.update { it.copy(dialogState = null) }.also { link.trySend(Unit) }
            // The request is sent only when the character is loaded and its favoured state has a
            // value.
            ContentDetailEvent.Character.ToggleFavourite ->
                toggleFavourite(_response, { favoured }, { copy(favoured = it) }) { setFavourite("Character", id, it) }
            is ContentDetailEvent.CreateComment, is ContentDetailEvent.UpdateComment, is ContentDetailEvent.DeleteComment ->
                onCommentEvent(event, topic, comments) { s -> _state.update { it.copy(isSendingComment = s) } }
            else -> {}
        }
    }
}
