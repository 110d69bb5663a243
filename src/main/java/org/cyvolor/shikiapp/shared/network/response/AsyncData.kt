/*
 * Loading or loaded data: value is null while loading and the data once loaded.
 */
package org.cyvolor.shikiapp.shared.network.response

sealed interface AsyncData<out T> {
    val value: T?

    data object Loading : AsyncData<Nothing> {
        override val value: Nothing? = null
    }

    data class Success<out T>(val data: T) : AsyncData<T> {
        override val value: T get() = data
    }
}
