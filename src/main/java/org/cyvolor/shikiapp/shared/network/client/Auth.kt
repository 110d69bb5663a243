/*
 * Gets OAuth tokens. Both public calls post the same form to the token path and differ only in the
 * grant type and the key of the last field. Every token received is stored in preferences.token
 * before it is returned.
 */
package org.cyvolor.shikiapp.shared.network.client

import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import org.cyvolor.shikiapp.shared.di.httpClient
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.models.data.Token

suspend fun exchangeCode(code: String) = token("authorization_code", "code", code)

suspend fun refreshToken(refreshToken: String) = token("refresh_token", "refresh_token", refreshToken)

private suspend fun token(grantType: String, key: String, value: String): Token =
    httpClient.submitForm(ApiRoutes.TOKEN_PATH, parameters {
        append("grant_type", grantType)
        append("client_id", preferences.clientId)
        append("client_secret", preferences.clientSecret)
        append("redirect_uri", ApiRoutes.REDIRECT_URI)
        append(key, value)
    }).body<Token>().also { preferences.token = it }
