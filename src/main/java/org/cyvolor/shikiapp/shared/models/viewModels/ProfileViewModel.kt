/*
 * Drives the profile screen. On creation it loads the signed-in user when a token is stored, and
 * it signs in with each authorization code that arrives through authCodes. load publishes Logging,
 * then one of Logged, NotLogged or NetworkError, through response. The Logged user carries paged
 * comments, clubs and paged history, all tied to viewModelScope. state holds the dialog and
 * sending flags for the UI and is shared with mailManager, while comment results go out once
 * through the commentEvent channel. signOut clears the stored token and user id and resets both
 * flows.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.cachedIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.di.authCodes
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.ProfileState
import org.cyvolor.shikiapp.shared.models.ui.User
import org.cyvolor.shikiapp.shared.models.ui.mappers.mapper
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.NotLoggedException
import org.cyvolor.shikiapp.shared.network.client.exchangeCode
import org.cyvolor.shikiapp.shared.network.client.history
import org.cyvolor.shikiapp.shared.network.client.userClubs
import org.cyvolor.shikiapp.shared.network.client.whoami
import org.cyvolor.shikiapp.shared.network.response.LoginResponse

class ProfileViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val _response = MutableStateFlow<LoginResponse>(LoginResponse.NotLogged)
    val response = _response.asStateFlow()

    private val _state = MutableStateFlow(ProfileState())
    val state = _state.asStateFlow()

    private val _commentEvent = Channel<CommentEvent>()
    val commentEvent = _commentEvent.receiveAsFlow()

    /**
     * mailManager writes into the same _state flow the UI reads, so its fields sit beside the
     * dialog flags.
     */
    val mailManager = MailManager(viewModelScope, _state)

    init {
        loadData()
        // The code of the sign-in redirect is used once
        viewModelScope.launch {
            authCodes.collect {
                // Clears the replayed code before exchanging it, so a collector started later does
                // not exchange the same code again.
                authCodes.resetReplayCache()
                load(it)
            }
        }
    }

    fun loadData() {
        // Without a token no request is made, and the screen goes straight to NotLogged.
        if (preferences.token == null) _response.value = LoginResponse.NotLogged
        else viewModelScope.launch { load() }
    }

    private suspend fun load(code: String? = null) {
        _response.value = LoginResponse.Logging
        _response.value = try {
            // When a code is given, exchangeCode stores the new token in preferences before whoami
            // is called.
            code?.let { exchangeCode(it) }
            // The user id is kept in preferences, where UserRateViewModel reads it instead of
            // calling whoami again.
            val me = whoami().also { preferences.userId = it.id }
            LoginResponse.Logged(
                User(
                    me.id, me.nickname, me.avatar,
                    commentPager(me.id, "User").cachedIn(viewModelScope),
                    userClubs(me.id).map { it.toContent() },
                    pager { page -> history(me.id, page).map { it.mapper() } }.cachedIn(viewModelScope)
                )
            )
        } catch (e: NotLoggedException) {
            // NotLoggedException maps to NotLogged, and every other exception, parsing errors
            // included, maps to NetworkError.
            LoginResponse.NotLogged
        } catch (e: Exception) {
            LoginResponse.NetworkError
        }
    }

    fun onEvent(event: ContentDetailEvent) {
        // ToggleDialog always applies. All other events reach onCommentEvent only while response
        // is Logged, with the user's id and the "User" type; otherwise they are dropped.
        when (event) {
            is ContentDetailEvent.ToggleDialog -> _state.update { it.copy(dialogState = event.dialog) }
            else -> (response.value as? LoginResponse.Logged)?.let { logged ->
                onCommentEvent(event, logged.user.id, _commentEvent, "User") { sending ->
                    _state.update { it.copy(isSendingComment = sending) }
                }
            }
        }
    }

    fun onShowSignOut() = _state.update { it.copy(dialogState = BaseDialogState.User.Logout) }

    fun signOut() {
        preferences.token = null
        preferences.userId = null
        _response.value = LoginResponse.NotLogged
        // Resets the dialog and sending flags, so no profile dialog stays open after signing out.
        _state.value = ProfileState()
    }
}
