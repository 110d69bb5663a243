package org.cyvolor.shikiapp.shared.utils.extensions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Each value with the one before it; the first value only starts the pairs.
fun <T> Flow<T>.pairwise(): Flow<Pair<T, T>> = flow {
    // An empty list, not null, marks "no value yet", so a nullable T still pairs its nulls.
    var previous = emptyList<T>()
    collect { value ->
        if (previous.isNotEmpty()) emit(previous[0] to value)
        previous = listOf(value)
    }
}
