/*
 * Result states. Response is a generic loading, success or error; LoginResponse follows the
 * sign-in steps of ProfileViewModel. RatesResponse reports only the outcome of a rates fetch,
 * while UserRateViewModel keeps the list apart.
 */
package org.cyvolor.shikiapp.shared.network.response

import org.cyvolor.shikiapp.shared.models.ui.User

sealed interface Response<out T, out E : Throwable> {
    data object Loading : Response<Nothing, Nothing>
    data class Success<out T, out E : Throwable>(val data: T) : Response<T, E>
    data class Error<out E : Throwable>(val exception: E) : Response<Nothing, E>
}

sealed interface LoginResponse {
    data object NotLogged : LoginResponse
    data object Logging : LoginResponse
    data object NetworkError : LoginResponse
    data class Logged(val user: User) : LoginResponse
}

sealed interface RatesResponse {
    data object Loading : RatesResponse
    data object Unlogged : RatesResponse
    data object NoAccess : RatesResponse
    data object Error : RatesResponse
    data object Success : RatesResponse
}
