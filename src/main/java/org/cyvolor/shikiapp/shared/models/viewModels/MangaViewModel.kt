/*
 * Backs the manga screen in the same way as the anime one. The route id drives a ContentLoader
 * load into response, and state holds dialog and comment-sending flags. onEvent closes dialogs and
 * emits link signals, refetches the user rate, toggles the favourite and forwards comment actions.
 * Events it does not list do nothing.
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
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.MangaState
import org.cyvolor.shikiapp.shared.models.ui.Manga
import org.cyvolor.shikiapp.shared.network.client.setFavourite
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.navigation.Screen

class MangaViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val id = savedStateHandle.toRoute<Screen.Manga>().id
    /**
     * Filled in by loadData from the loaded pair and 0 until then, so earlier comment actions
     * target topic 0.
     */
    private var topic = 0L
    private val _response = MutableStateFlow<Response<Manga, Exception>>(Response.Loading)
    val response = _response.asStateFlow()
    private val _state = MutableStateFlow(MangaState())
    val state = _state.asStateFlow()
    /**
     * Conflated, so repeated opens before collection collapse into one pending signal.
     */
    private val link = Channel<Unit>(Channel.CONFLATED)
    val openLink = link.receiveAsFlow()
    private val comments = Channel<CommentEvent>(Channel.BUFFERED)
    val commentEvent = comments.receiveAsFlow()

    init {
        loadData()
    }

    /**
     * The topic is stored before the manga is published into response.
     */
    fun loadData() = viewModelScope.load(_response) { ContentLoader.manga(id).also { topic = it.second }.first }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            is ContentDetailEvent.ToggleDialog -> _state.update { it.copy(dialogState = event.dialog) }
            ContentDetailEvent.OpenLink -> _state.update { it.copy(dialogState = null) }.also { link.trySend(Unit) }
            ContentDetailEvent.Media.ChangeRate -> viewModelScope.launch {
                _state.update { it.copy(dialogState = null) }
                // Refetches the whole manga only for its user rate. Failures are dropped and the
                // shown rate stays.
                runCatching { ContentLoader.manga(id).first.userRate }.onSuccess { rate -> _response.edit { copy(userRate = rate) } }
            }
            is ContentDetailEvent.Media.Manga.ToggleFavourite -> toggleFavourite(_response, { favoured }, { copy(favoured = it) }) {
                // Light novels and novels are favoured under Ranobe, and any other kind under
                // Manga.
                setFavourite(if (event.kind == Kind.LIGHT_NOVEL || event.kind == Kind.NOVEL) "Ranobe" else "Manga", id, it)
            }
            is ContentDetailEvent.CreateComment, is ContentDetailEvent.UpdateComment, is ContentDetailEvent.DeleteComment ->
                onCommentEvent(event, topic, comments) { s -> _state.update { it.copy(isSendingComment = s) } }
            else -> {}
        }
    }
}
