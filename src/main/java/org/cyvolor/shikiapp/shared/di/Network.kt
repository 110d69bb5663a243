/*
 * Lazily builds the two API clients: Ktor for REST calls and Apollo for GraphQL. Both are aimed at
 * preferences.baseUrl and send the build's user agent. Both read the stored token on each request,
 * so signing in or out takes effect without rebuilding them. Only the Ktor client refreshes an
 * expired token and turns error statuses into exceptions, while the Apollo interceptor only adds
 * headers. Both touch preferences when first used, so they must not be used before it is assigned.
 */
package org.cyvolor.shikiapp.shared.di

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.network.http.HttpInterceptor
import com.apollographql.apollo.network.http.HttpInterceptorChain
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.cyvolor.shikiapp.BuildConfig
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.shared.network.client.NoAccessException
import org.cyvolor.shikiapp.shared.network.client.NotLoggedException
import org.cyvolor.shikiapp.shared.network.client.refreshToken

val httpClient by lazy {
    HttpClient(OkHttp) {
        // ignoreUnknownKeys lets responses carry fields the data classes lack. explicitNulls =
        // false leaves null properties out when encoding and lets absent nullable keys decode as
        // null.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; explicitNulls = false }) }
        defaultRequest {
            // The defaultRequest block runs for each request, so a changed baseUrl applies to
            // later calls.
            url(preferences.baseUrl + ApiRoutes.API_PATH)
            header(HttpHeaders.UserAgent, BuildConfig.USER_AGENT)
        }
    }.apply {
        // Bearer from the stored token; on 401 the refresh token is exchanged once, a failed refresh signs out
        plugin(HttpSend).intercept { request ->
            preferences.token?.let { request.bearerAuth(it.accessToken) }
            // execute returns the call whatever its status, which lets the status checks below
            // decide.
            var call = execute(request)
            val token = preferences.token
            // The refresh path needs both a 401 and a stored token. Without a token, a 401 goes
            // straight to NotLoggedException.
            if (call.response.status == HttpStatusCode.Unauthorized && token != null) {
                // The token is cleared before refreshing, so a failed refresh leaves the user
                // signed out and nothing is retried.
                preferences.token = null
                runCatching { refreshToken(token.refreshToken) }.onSuccess {
                    // The assignment replaces the Authorization header set earlier rather than
                    // adding a second one, and only one retry follows.
                    request.headers[HttpHeaders.Authorization] = "Bearer ${it.accessToken}"
                    call = execute(request)
                }
            }
            when {
                // The final status decides the outcome after at most one retry: 401 throws
                // NotLoggedException, 403 throws NoAccessException, any other non-2xx status
                // throws ResponseException with its description, and a success returns the call.
                call.response.status == HttpStatusCode.Unauthorized -> throw NotLoggedException()
                call.response.status == HttpStatusCode.Forbidden -> throw NoAccessException()
                !call.response.status.isSuccess() -> throw ResponseException(call.response, call.response.status.description)
            }
            call
        }
    }
}

val apolloClient by lazy {
    ApolloClient.Builder()
        .serverUrl(preferences.baseUrl + ApiRoutes.GRAPHQL_PATH)
        .addHttpInterceptor(object : HttpInterceptor {
            // Each GraphQL request is rebuilt with the current baseUrl, so the serverUrl given
            // above acts only as an initial value. The bearer header is added only when a token is
            // stored, and a 401 is not refreshed here.
            override suspend fun intercept(request: HttpRequest, chain: HttpInterceptorChain) = chain.proceed(
                request.newBuilder(url = preferences.baseUrl + ApiRoutes.GRAPHQL_PATH)
                    .addHeader(HttpHeaders.UserAgent, BuildConfig.USER_AGENT)
                    .apply { preferences.token?.let { addHeader(HttpHeaders.Authorization, "Bearer ${it.accessToken}") } }
                    .build()
            )
        })
        .build()
}
