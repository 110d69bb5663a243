/*
 * Backs the person screen. loadData fetches the person and builds the Person model with dates,
 * role groups, works as related entries, characters and a comment pager on the person's topic.
 * onEvent stores dialogs, emits one-shot link signals on a conflated channel, toggles the
 * favourite and forwards comment actions through the shared helpers. Any other event is ignored.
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
import org.cyvolor.shikiapp.shared.events.PersonKind
import org.cyvolor.shikiapp.shared.models.states.PersonState
import org.cyvolor.shikiapp.shared.models.ui.Person
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.person
import org.cyvolor.shikiapp.shared.network.client.setFavourite
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

class PersonViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val id = savedStateHandle.toRoute<Screen.Person>().id
    /**
     * 0 until loadData has read the topic id, so comment actions before that target topic 0.
     */
    private var topic = 0L
    private val _response = MutableStateFlow<Response<Person, Exception>>(Response.Loading)
    val response = _response.asStateFlow()
    private val _state = MutableStateFlow(PersonState())
    val state = _state.asStateFlow()
    private val link = Channel<Unit>(Channel.CONFLATED)
    val openLink = link.receiveAsFlow()
    private val comments = Channel<CommentEvent>(Channel.BUFFERED)
    val commentEvent = comments.receiveAsFlow()

    init {
        loadData()
    }

    fun loadData() = viewModelScope.load(_response) {
        val data = person(id)
        // Must be set before commentPager below captures it; a missing topic id becomes 0.
        topic = data.topicId ?: 0
        val related = data.works.toRelated()
        // Null dates stay null, and any other date becomes formatted static text.
        val date = { day: String? -> day?.let { ResourceText.StaticString(Formatter.convertDate(it)) } }
        // Kind matches by name while ignoring case and defaults to PERSON. Only role groups with
        // at least two entries are kept.
        Person(
            data.url, data.website, commentPager(topic), AsyncData.Success(data.favoured), data.jobTitle,
            PersonKind.entries.find { it.name.equals(data.kind, true) } ?: PersonKind.PERSON, data.image.original,
            data.russian, data.name, data.japanese, date(data.birthOn), date(data.deceasedOn), data.grouppedRoles.filter { it.size >= 2 },
            related, related.groupBy { it.type }, data.characters.map { it.toContent() }
        )
    }

    fun onEvent(event: ContentDetailEvent) {
        when (event) {
            is ContentDetailEvent.ToggleDialog -> _state.update { it.copy(dialogState = event.dialog) }
            // The dialog is closed in state before the link signal goes out.
            ContentDetailEvent.OpenLink -> _state.update { it.copy(dialogState = null) }.also { link.trySend(Unit) }
            is ContentDetailEvent.Person.ToggleFavourite -> toggleFavourite(_response, { favoured }, { copy(favoured = it) }) {
                // Besides the id as text, the request carries the chosen kind's name in lower
                // case.
                setFavourite("Person", id.toString(), it, event.kind.name.lowercase())
            }
            is ContentDetailEvent.CreateComment, is ContentDetailEvent.UpdateComment, is ContentDetailEvent.DeleteComment ->
                onCommentEvent(event, topic, comments) { s -> _state.update { it.copy(isSendingComment = s) } }
            else -> {}
        }
    }
}
