/*
 * Handles the signed-in user's mail inside a scope and profile state that the caller owns. Dialogs
 * and the open conversation load into Response flows, while news and notifications are paged
 * lists. Read and delete changes are kept in two maps keyed by message id and laid over every
 * paged list. This way a message shows its pending or finished change without its page being
 * reloaded.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.map
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.models.states.ProfileState
import org.cyvolor.shikiapp.shared.models.ui.UserBrief
import org.cyvolor.shikiapp.shared.models.ui.list.Dialog
import org.cyvolor.shikiapp.shared.models.ui.list.Message
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.deleteMessage
import org.cyvolor.shikiapp.shared.network.client.dialog
import org.cyvolor.shikiapp.shared.network.client.messages
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.ui.Formatter
import org.cyvolor.shikiapp.shared.network.client.dialogs as fetchDialogs
import org.cyvolor.shikiapp.shared.network.client.markRead as setRead

// Mail of the signed-in user: dialogs, the open conversation, news and notifications
class MailManager(private val scope: CoroutineScope, private val state: MutableStateFlow<ProfileState>) {
    /**
     * Loaded by loadDialogs and reloaded after getDialog marks messages read.
     */
    private val _dialogs = MutableStateFlow<Response<List<Dialog>, Exception>>(Response.Loading)
    val dialogs = _dialogs.asStateFlow()

    private val _conversation = MutableStateFlow<Response<List<Message>, Exception>>(Response.Loading)
    val conversation = _conversation.asStateFlow()

    /**
     * Overrides per message id; an absent id means the server value in the message stands.
     */
    private val readStates = MutableStateFlow(emptyMap<Long, AsyncData<Boolean>>())
    private val deleteStates = MutableStateFlow(emptyMap<Long, AsyncData<Boolean>>())

    /**
     * Both lists share the override maps. Pages are cached before combine, so an override change
     * re-maps cached pages instead of fetching them again. Only a successful delete hides a
     * message, while a pending or failed one stays with isDeleting set.
     */
    val news = list("news")
    val notifications = list("notifications")

    // A deleted message leaves the list, pending changes show in place
    private fun list(type: String): Flow<PagingData<Message>> =
        combine(pager { page -> messages(type, page).map { it.toMessage() } }.cachedIn(scope), readStates, deleteStates) { data, read, deleting ->
            data.filter { deleting[it.id] != AsyncData.Success(true) }
                .map { it.copy(read = read[it.id] ?: it.read, isDeleting = deleting[it.id] ?: it.isDeleting) }
        }

    /**
     * Fresh messages start settled: read as the server reports it, and not deleting.
     */
    private fun org.cyvolor.shikiapp.shared.models.data.Message.toMessage() = Message(
        id, UserBrief(from.id, from.nickname, from.avatar), Formatter.convertDate(createdAt), htmlBody,
        linked?.toContent(), AsyncData.Success(read), AsyncData.Success(false)
    )

    fun loadDialogs() = scope.load(_dialogs) {
        fetchDialogs().map {
            val user = it.targetUser
            // The dialog's id is the partner's user id, which is what getDialog takes.
            Dialog(user.id, UserBrief(user.id, user.nickname, user.avatar), it.message.htmlBody, Formatter.convertDate(it.message.createdAt), it.message.read)
        }
    }

    fun getDialog(userId: Long, markRead: Boolean) {
        // The open conversation is recorded before loading, so the state names it even if the load
        // fails.
        state.update { it.copy(conversation = userId) }
        scope.load(_conversation) {
            val list = dialog(userId)
            if (markRead) {
                // Only unread messages sent by the partner are marked, one at a time. A failed
                // call fails the whole conversation load.
                list.filter { !it.read && it.from.id == userId }.forEach { setRead(it.id, true) }
                // Reloads the dialogs list in its own coroutine so that its read flags update.
                loadDialogs()
            }
            // The messages keep the read flags fetched before marking.
            list.map { it.toMessage() }
        }
    }

    fun closeDialog() = state.update { it.copy(conversation = null) }

    // read: 1 read, 0 unread
    fun markRead(id: Long, read: Int) {
        // For example, markRead(5, 0) shows Loading, then Success(false) on success. On failure
        // the override is removed and the server value shows again.
        readStates.update { it + (id to AsyncData.Loading) }
        scope.launch {
            val done = runCatching { setRead(id, read == 1) }.isSuccess
            readStates.update { if (done) it + (id to AsyncData.Success(read == 1)) else it - id }
        }
    }

    fun delete(id: Long) {
        deleteStates.update { it + (id to AsyncData.Loading) }
        scope.launch {
            val done = runCatching { deleteMessage(id) }.isSuccess
            // A failed delete stores Success(false), so the message stays and looks as it did
            // before.
            deleteStates.update { it + (id to AsyncData.Success(done)) }
        }
    }
}
