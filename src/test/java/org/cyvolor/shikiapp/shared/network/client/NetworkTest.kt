/*
 * Calls the network client functions directly against StandIn: the sign-in code exchange, the
 * token refresh, the error when no token is present, and a GraphQL query for an anime.
 */
package org.cyvolor.shikiapp.shared.network.client

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @Before
    fun setUp() {
        preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.baseUrl = StandIn.start()
    }

    @After
    fun tearDown() = StandIn.stop()

    @Test
    fun signInStoresTokenAndWhoamiSendsIt(): Unit = runBlocking {
        val connection = URL(ApiRoutes.authUri).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")
        // The authorize endpoint answers with a 302 to the app's redirect URI with code= appended.
        assertTrue(redirect.startsWith(ApiRoutes.REDIRECT_URI))

        exchangeCode(redirect.substringAfter("code="))

        assertNotNull(preferences.token)
        assertEquals("Тестер", whoami().nickname)

        // StandIn does not know the access token "expired", so it answers 401 with
        // WWW-Authenticate: Bearer. whoami still succeeds and the stored token changes, so the
        // client refreshes and retries.
        preferences.token = preferences.token!!.copy(accessToken = "expired")
        assertEquals("Тестер", whoami().nickname)
        assertTrue(preferences.token!!.accessToken != "expired")
    }

    @Test
    fun userRequestWithoutTokenIsNotLogged() {
        assertThrows(NotLoggedException::class.java) { runBlocking { whoami() } }
    }

    @Test
    fun animeMainComesThroughApollo(): Unit = runBlocking {
        val anime = animeMain("1")

        assertEquals("Sora no Michi", anime.name)
        assertEquals(listOf("Приключения", "Драма"), anime.genres?.map { it.russian })
        // No one is signed in, so the GraphQL context user is 0 and no rate matches.
        assertEquals(null, anime.userRate)
    }
}
