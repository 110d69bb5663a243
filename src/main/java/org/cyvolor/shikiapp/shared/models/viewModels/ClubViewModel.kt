/*
 * Backs the club screen. loadData fetches the club, its membership and its comment topic. content
 * pages whichever club section the menu dialog last selected. onEvent keeps menu, image and dialog
 * state, runs join and leave requests and reports their outcome as text on joinChannel, and
 * forwards comment actions.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.ClubState
import org.cyvolor.shikiapp.shared.models.ui.Club
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.club
import org.cyvolor.shikiapp.shared.network.client.clubContent
import org.cyvolor.shikiapp.shared.network.client.joinClub
import org.cyvolor.shikiapp.shared.network.client.leaveClub
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.navigation.Screen

class ClubViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val id = savedStateHandle.toRoute<Screen.Club>().id
    private var topic = 0L
    private val _response = MutableStateFlow<Response<Club, Exception>>(Response.Loading)
    val response = _response.asStateFlow()
    private val _state = MutableStateFlow(ClubState())
    val state = _state.asStateFlow()
    private val comments = Channel<CommentEvent>(Channel.BUFFERED)
    val commentEvent = comments.receiveAsFlow()
    /**
     * Buffered so that each join or leave outcome message is delivered in order, even while the UI
     * is briefly not collecting.
     */
    private val joins = Channel<String>(Channel.BUFFERED)
    val joinChannel = joins.receiveAsFlow()
    /**
     * The selected section; every change restarts content for that section.
     */
    private val menu = MutableStateFlow(BaseDialogState.Club.Menu.MEMBERS)

    @OptIn(ExperimentalCoroutinesApi::class)
    val content = menu.flatMapLatest { menu ->
        pager<BasicContent> { page -> clubContent(id, menu.name.lowercase(), page).map { it.toContent() } }
    }.cachedIn(viewModelScope)

    init {
        loadData()
    }

    fun loadData() = viewModelScope.load(_response) {
        val data = club(id)
        topic = data.topicId ?: 0
        // Membership comes from the server on every load and overrides any earlier join or leave
        // result.
        _state.update { it.copy(isMember = data.isMember) }
        Club(data.name, data.image.original, data.descriptionHtml.toCommentContent(), commentPager(topic))
    }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            is ContentDetailEvent.ToggleDialog -> {
                val dialog = event.dialog
                // Picking a menu section switches the paged content as well as opening that
                // dialog.
                if (dialog is BaseDialogState.Club.Menu) menu.value = dialog
                // The image is kept unless an image dialog opens, so closing a dialog does not
                // clear it.
                _state.update { it.copy(dialogState = dialog, image = (dialog as? BaseDialogState.Club.Image)?.image ?: it.image) }
            }
            is ContentDetailEvent.Club -> viewModelScope.launch {
                // Any club event other than JoinClub is treated as leaving.
                val join = event == ContentDetailEvent.Club.JoinClub
                _state.update { it.copy(dialogState = null) }
                val done = runCatching { if (join) joinClub(id) else leaveClub(id) }.isSuccess
                // Membership changes only on success; the dialog has already closed either way.
                if (done) _state.update { it.copy(isMember = join) }
                // A failure text goes out if the request threw, and otherwise a joined or a left
                // text.
                joins.send(if (!done) "Не удалось, попробуйте ещё раз" else if (join) "Вы вступили в клуб" else "Вы покинули клуб")
            }
            is ContentDetailEvent.CreateComment, is ContentDetailEvent.UpdateComment, is ContentDetailEvent.DeleteComment ->
                onCommentEvent(event, topic, comments) { s -> _state.update { it.copy(isSendingComment = s) } }
            else -> {}
        }
    }
}
