/*
 * Loads one user's anime or manga rates, then filters, sorts and groups them by watch status for
 * the list screen, and edits them through a dialog. response runs the fetch whenever type changes
 * or loadRates is called; it stores the rates in list and reports only the outcome. rates is
 * recomputed from list, search and orderState. getRate fills newRate and rateId, and onEvent edits
 * newRate. create, update, delete and incrementUserRate send the request through change, which
 * reports progress and errors on rateUiEvent and patches list from the server's answer.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.NewRateEvent
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.data.Rate
import org.cyvolor.shikiapp.shared.models.data.RateRequest
import org.cyvolor.shikiapp.shared.models.states.SortingState
import org.cyvolor.shikiapp.shared.models.states.UserRateUiEvent
import org.cyvolor.shikiapp.shared.models.ui.NewRate
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.NoAccessException
import org.cyvolor.shikiapp.shared.network.client.NotLoggedException
import org.cyvolor.shikiapp.shared.network.client.createRate
import org.cyvolor.shikiapp.shared.network.client.deleteRate
import org.cyvolor.shikiapp.shared.network.client.increment
import org.cyvolor.shikiapp.shared.network.client.updateRate
import org.cyvolor.shikiapp.shared.network.client.userRates
import org.cyvolor.shikiapp.shared.network.client.whoami
import org.cyvolor.shikiapp.shared.network.response.RatesResponse
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.OrderDirection
import org.cyvolor.shikiapp.shared.utils.enums.OrderRates
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

/**
 * Any type other than ANIME maps to "Manga", the type string the rates endpoints take.
 */
private val LinkedType.targetType get() = if (this == LinkedType.ANIME) "Anime" else "Manga"

// Own lists (editable) or, with the userId of Screen.User, another user's
class UserRateViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val userId = savedStateHandle.get<Long>("userId")
    /**
     * True only when no userId was passed, that is for the signed-in user's own list.
     */
    val editable = userId == null

    var showEditDialog by mutableStateOf(false)
        private set

    private val _type = MutableStateFlow(LinkedType.ANIME)
    val type = _type.asStateFlow()

    private val _search = MutableStateFlow("")
    val search = _search.asStateFlow()

    private val _orderState = MutableStateFlow(SortingState(OrderRates.UPDATED, OrderDirection.DESCENDING))
    val orderState = _orderState.asStateFlow()

    private val _newRate = MutableStateFlow<NewRate?>(null)
    val newRate = _newRate.asStateFlow()

    /**
     * The extra buffer lets change emit progress events without suspending while collectors catch
     * up; with no collector, events are dropped.
     */
    private val _rateUiEvent = MutableSharedFlow<UserRateUiEvent>(extraBufferCapacity = 16)
    val rateUiEvent = _rateUiEvent.asSharedFlow()

    /**
     * A counter, because a StateFlow ignores a value equal to the current one. Each increment
     * makes response fetch again even when type is unchanged.
     */
    private val reload = MutableStateFlow(0)
    /**
     * Raw rates from the last fetch, read by rates and patched by the edit actions.
     */
    private val list = MutableStateFlow(emptyList<Rate>())
    /**
     * Id of the rate opened with getRate, used when update or delete get no usable id.
     */
    private var rateId: Long? = null

    /**
     * transformLatest cancels a fetch still running when type or reload changes again, so only the
     * newest result is emitted.
     */
    val response = combine(type, reload) { type, _ -> type }.transformLatest { type ->
        emit(RatesResponse.Loading)
        val result = try {
            // The owner is the passed userId, else the stored id, else one whoami call. The list
            // is written before Success is emitted.
            list.value = userRates(userId ?: preferences.userId ?: whoami().id, type.targetType)
            RatesResponse.Success
        } catch (e: NotLoggedException) {
            RatesResponse.Unlogged
        } catch (e: NoAccessException) {
            RatesResponse.NoAccess
        } catch (e: Exception) {
            RatesResponse.Error
        }
        emit(result)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RatesResponse.Loading)

    val rates = combine(list, search, orderState) { list, search, sorting ->
        val comparator: Comparator<UserRate> = when (sorting.order) {
            OrderRates.UPDATED -> compareBy { it.updatedAt }
            OrderRates.TITLE -> compareBy { it.title }
            OrderRates.SCORE -> compareBy { it.score }
            // A list holds one type: episodes or chapters, the other is 0
            OrderRates.PROGRESS -> compareBy { it.episodes + it.chapters }
        }
        // Rates without a target are dropped. The title filter ignores case, and an empty search
        // keeps every title.
        val rates = list.mapNotNull { rate -> rate.target?.let { rate.toUserRate(it) } }
            .filter { it.title.contains(search, ignoreCase = true) }
            .sortedWith(if (sorting.direction == OrderDirection.DESCENDING) comparator.reversed() else comparator)
        // Every WatchStatus gets an entry, possibly an empty list. A rate whose status string
        // matches no entry name, ignoring case, appears in none of them.
        WatchStatus.entries.associateWith { status -> rates.filter { status.name.equals(it.status, true) } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Score 0 is shown as "-". Both dates go through OffsetDateTime.parse, which expects an ISO
     * date-time with an offset.
     */
    private fun Rate.toUserRate(target: BasicContent): UserRate {
        val content = target.toContent()
        return UserRate(
            chapters, targetId.toString(), OffsetDateTime.parse(createdAt), episodes, targetId.toInt(), targetType,
            Formatter.getFullEpisodes(target.episodes, target.status), id, content.kind, content.kind.title, content.poster,
            rewatches, score, if (score != 0) score.toString() else "-", status, text, content.title,
            OffsetDateTime.parse(updatedAt), volumes, Formatter.getFullEpisodes(target.chapters, target.status)
        )
    }

    /**
     * Triggers response through reload; search and order stay as they are.
     */
    fun loadRates() = reload.update { it + 1 }

    fun setSearch(search: String) {
        _search.value = search
    }

    fun setLinkedType(type: LinkedType) {
        _type.value = type
    }

    // The same order again flips the direction
    fun setOrder(order: OrderRates) = _orderState.update {
        // Example: UPDATED descending, then setOrder(UPDATED), gives ascending. A following
        // setOrder(TITLE) switches to TITLE ascending, while any other new order starts
        // descending.
        if (it.order == order) it.copy(direction = if (it.direction == OrderDirection.ASCENDING) OrderDirection.DESCENDING else OrderDirection.ASCENDING)
        else SortingState(order, if (order == OrderRates.TITLE) OrderDirection.ASCENDING else OrderDirection.DESCENDING)
    }

    /**
     * Remembers the rate's id and switches type to the given one, which also starts a fetch when
     * the type differs. It then copies the rate's fields into newRate: a status matching no
     * WatchStatus, ignoring case, falls back to PLANNED, and a null text becomes empty.
     */
    fun getRate(rate: UserRate, type: LinkedType = this.type.value) {
        rateId = rate.id
        _type.value = type
        _newRate.value = NewRate(
            WatchStatus.entries.find { it.name.equals(rate.status, true) } ?: WatchStatus.PLANNED,
            rate.score, rate.episodes, rate.chapters, rate.volumes, rate.rewatches, rate.text.orEmpty()
        )
        showEditDialog = true
    }

    fun onEvent(event: NewRateEvent) = _newRate.update {
        // Events that arrive before any getRate start from a default NewRate, so create can be
        // filled from scratch.
        val rate = it ?: NewRate()
        when (event) {
            is NewRateEvent.SetStatus -> rate.copy(status = event.status)
            is NewRateEvent.SetScore -> rate.copy(score = event.score)
            is NewRateEvent.SetEpisodes -> rate.copy(episodes = event.episodes)
            is NewRateEvent.SetChapters -> rate.copy(chapters = event.chapters)
            is NewRateEvent.SetVolumes -> rate.copy(volumes = event.volumes)
            is NewRateEvent.SetRewatches -> rate.copy(rewatches = event.rewatches)
            is NewRateEvent.SetText -> rate.copy(text = event.text)
        }
    }

    /**
     * Only create passes targetId and targetType; update sends null for both. The status goes out
     * as the lowercase enum name, and with no newRate a default NewRate is sent.
     */
    private fun request(targetId: Long? = null, targetType: String? = null) = (newRate.value ?: NewRate()).let {
        RateRequest(targetId, targetType, it.status.name.lowercase(), it.score, it.episodes, it.chapters, it.volumes, it.rewatches, it.text)
    }

    /**
     * Keeps the old target on the returned rate, because rates drops any rate whose target is
     * null. Rates with other ids are left untouched.
     */
    private fun replace(rate: Rate) = list.update { list -> list.map { if (it.id == rate.id) rate.copy(target = it.target) else it } }

    // Closes the dialog; the rate shows its progress while the request runs
    private fun change(
        id: Long,
        progress: (Long, Boolean) -> UserRateUiEvent = UserRateUiEvent::Editing,
        onSuccess: () -> Unit = {},
        action: suspend () -> Unit
    ) {
        // The dialog is hidden before the request starts and stays hidden even if the request
        // fails.
        showEditDialog = false
        viewModelScope.launch {
            // progress(id, true) and progress(id, false) bracket the request; the closing event is
            // emitted on success and on failure alike.
            _rateUiEvent.emit(progress(id, true))
            try {
                action()
                // onSuccess runs only after action completes without throwing.
                onSuccess()
            } catch (e: Exception) {
                // A null exception message becomes an empty string.
                _rateUiEvent.emit(UserRateUiEvent.Error(e.message.orEmpty()))
            }
            _rateUiEvent.emit(progress(id, false))
        }
    }

    fun create(contentId: String, type: LinkedType, onSuccess: () -> Unit) =
        change(0, onSuccess = onSuccess) { createRate(request(contentId.toLong(), type.targetType)) }

    fun update(id: String? = null, onSuccess: () -> Unit = {}) {
        // A missing or non-numeric id falls back to the rate from getRate. With neither, nothing
        // is sent and the dialog stays as it was.
        val rateId = id?.toLongOrNull() ?: this.rateId ?: return
        change(rateId, onSuccess = onSuccess) { replace(updateRate(rateId, request())) }
    }

    fun delete(id: String? = null, onSuccess: () -> Unit = {}) {
        val rateId = id?.toLongOrNull() ?: this.rateId ?: return
        change(rateId, onSuccess = onSuccess) {
            // The local entry is removed only after the server delete returns.
            deleteRate(rateId)
            list.update { list -> list.filter { it.id != rateId } }
        }
    }

    /**
     * Reports with the Incrementing event instead of Editing, and the returned rate replaces the
     * old one in list.
     */
    fun incrementUserRate(id: Long) = change(id, UserRateUiEvent::Incrementing) { replace(increment(id)) }

    fun toggleDialog() {
        showEditDialog = !showEditDialog
    }
}
