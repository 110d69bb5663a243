/*
 * Tracks which rate ids are being edited or incremented in Compose-observable sets, so rows
 * recompose when their id enters or leaves a set. UserRateUiEvent updates the sets, and Error
 * events change nothing here. rememberRateState keeps one instance per composition position.
 */
package org.cyvolor.shikiapp.shared.models.states

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.utils.enums.OrderDirection
import org.cyvolor.shikiapp.shared.utils.enums.OrderRates

data class SortingState(val order: OrderRates, val direction: OrderDirection)

sealed interface UserRateUiEvent {
    data class Error(val message: String) : UserRateUiEvent
    data class Editing(val id: Long, val active: Boolean) : UserRateUiEvent
    data class Incrementing(val id: Long, val active: Boolean) : UserRateUiEvent
}

class UserRateState {
    private val editing = mutableStateSetOf<Long>()
    private val incrementing = mutableStateSetOf<Long>()

    fun isEditing(id: Long) = id in editing

    fun isIncrementing(id: Long) = id in incrementing

    fun onEvent(event: UserRateUiEvent) {
        when (event) {
            is UserRateUiEvent.Editing -> if (event.active) editing += event.id else editing -= event.id
            is UserRateUiEvent.Incrementing -> if (event.active) incrementing += event.id else incrementing -= event.id
            is UserRateUiEvent.Error -> Unit
        }
    }
}

@Composable
fun rememberRateState(): UserRateState = remember { UserRateState() }
