/*
 * Holds the paths, resource names, redirect URI and page size used by the network calls, plus the
 * two exceptions the view models turn into UI states.
 */
package org.cyvolor.shikiapp.shared.network.client

import java.net.URLEncoder
import org.cyvolor.shikiapp.shared.di.preferences

object ApiRoutes {
    const val DEFAULT_BASE_URL = "https://shikimori.one"
    const val API_PATH = "/api/"
    const val GRAPHQL_PATH = "/api/graphql"
    const val AUTHORIZE_PATH = "/oauth/authorize"
    const val TOKEN_PATH = "/oauth/token"
    const val REDIRECT_URI = "org.cyvolor.shikiapp://oauth"
    const val LIMIT = 20

    const val ANIMES = "animes"
    const val MANGAS = "mangas"
    const val CHARACTERS = "characters"
    const val PEOPLE = "people"
    const val CLUBS = "clubs"
    const val USERS = "users"
    const val WHOAMI = "users/whoami"
    const val USER_RATES = "user_rates"
    const val COMMENTS = "comments"
    const val FAVORITES = "favorites"
    const val MESSAGES = "messages"
    const val DIALOGS = "dialogs"

    /**
     * Rebuilt on each read from the stored base URL and client id, so changes to preferences apply
     * at once. Both query values are URL-encoded as UTF-8.
     */
    val authUri: String
        get() = preferences.baseUrl + AUTHORIZE_PATH + "?client_id=" + URLEncoder.encode(preferences.clientId, "UTF-8") +
                "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8") + "&response_type=code"
}

class NotLoggedException : Exception("not logged")

class NoAccessException : Exception("no access")
