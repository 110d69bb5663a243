/*
 * Keeps settings and credentials in a private SharedPreferences file, exposed as typed properties
 * that read or write storage on every access. The global preferences holder must be assigned
 * before anything reads it. authCodes carries OAuth codes from the activity to whatever collects
 * them. Only language is mirrored in Compose state, so it alone triggers recomposition.
 */
package org.cyvolor.shikiapp.shared.di

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableSharedFlow
import org.cyvolor.shikiapp.shared.models.data.Token
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes

lateinit var preferences: Preferences

/**
 * replay = 1 keeps the last code for collectors that subscribe after it was emitted.
 */
val authCodes = MutableSharedFlow<String>(replay = 1)

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    // The state is loaded from storage once. Later changes go through the language setter, which
    // updates state and storage together.
    private val languageState = mutableStateOf(prefs.getString("language", null))

    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: ApiRoutes.DEFAULT_BASE_URL
        set(value) = prefs.edit { putString("base_url", value) }

    var clientId: String
        get() = prefs.getString("client_id", null) ?: "shikiapp"
        set(value) = prefs.edit { putString("client_id", value) }

    var clientSecret: String
        get() = prefs.getString("client_secret", null).orEmpty()
        set(value) = prefs.edit { putString("client_secret", value) }

    // A token exists only while an access token is stored, and a missing refresh token reads back
    // as an empty string. Setting null writes null to both keys, which SharedPreferences treats as
    // removal.
    var token: Token?
        get() = prefs.getString("access_token", null)?.let { Token(it, prefs.getString("refresh_token", null).orEmpty()) }
        set(value) = prefs.edit { putString("access_token", value?.accessToken); putString("refresh_token", value?.refreshToken) }

    // 0 stands for no user, so a stored id of 0 reads back as null, and setting null writes 0.
    var userId: Long?
        get() = prefs.getLong("user_id", 0).takeIf { it != 0L }
        set(value) = prefs.edit { putLong("user_id", value ?: 0) }

    var language: String?
        get() = languageState.value
        set(value) {
            languageState.value = value
            prefs.edit { putString("language", value) }
        }
}
