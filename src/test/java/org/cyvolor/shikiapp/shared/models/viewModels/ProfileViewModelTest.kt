/*
 * Tests ProfileViewModel and its mail manager directly, without UI, against the StandIn server
 * started before each test and stopped after it. The view models post their work to Robolectric's
 * paused main looper. waitFor therefore runs that looper itself between polls. authCode fetches a
 * sign-in code the way the browser redirect would deliver it.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.authCodes
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.models.data.Token
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.ui.list.Message
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.shared.network.client.messages
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.LoginResponse
import org.cyvolor.shikiapp.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// view models post to the paused main looper
internal fun waitFor(condition: () -> Boolean) {
    // Up to 1000 polls with a 10 ms sleep each, about 10 seconds plus the time spent idling,
    // before the test fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

// the code the stand-in's sign-in page redirects with
internal fun authCode(): String {
    val connection = URL(ApiRoutes.authUri).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    // The redirect is not followed. Everything after "code=" in its Location header is the code.
    return connection.getHeaderField("Location").substringAfter("code=")
}

@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    @Before
    fun setUp() {
        preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.baseUrl = StandIn.start()
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * A fresh model starts signed out. Emitting a code on authCodes makes it sign in, and waitFor
     * runs the looper until it is done.
     */
    private fun signedIn() = ProfileViewModel(SavedStateHandle()).also { model ->
        assertEquals(LoginResponse.NotLogged, model.response.value)
        authCodes.tryEmit(authCode())
        waitFor { model.response.value is LoginResponse.Logged }
    }

    @Test
    fun signInWithCodeThenSignOut() {
        val model = signedIn()
        assertEquals("Тестер", (model.response.value as LoginResponse.Logged).user.nickname)
        assertEquals(1L, preferences.userId)
        // The code does not stay in the replay cache for a later collector.
        assertTrue(authCodes.replayCache.isEmpty())

        model.onShowSignOut()
        assertEquals(BaseDialogState.User.Logout, model.state.value.dialogState)
        model.signOut()
        assertEquals(LoginResponse.NotLogged, model.response.value)
        assertNull(preferences.token)
        assertNull(model.state.value.dialogState)

        // a token the server does not know
        preferences.token = Token("stale", "stale")
        model.loadData()
        assertEquals(LoginResponse.Logging, model.response.value)
        waitFor { model.response.value == LoginResponse.NotLogged }
        // The model is never cleared in this test, so its scope is cancelled by hand to stop its
        // coroutines.
        model.viewModelScope.cancel()
    }

    @Test
    fun mailMarkReadAndDelete() {
        val model = signedIn()
        // A presenter that ignores the events. Only its snapshot and size are read.
        val news = object : PagingDataPresenter<Message>() {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<Message>) = Unit
        }
        // collectLatest hands each new PagingData to the presenter and drops the previous one.
        model.viewModelScope.launch { model.mailManager.news.collectLatest(news::collectFrom) }
        waitFor { news.snapshot().firstOrNull()?.read == AsyncData.Success(false) }

        model.mailManager.markRead(1, 1)
        // After markRead, both the presented item and the server's copy must show message 1 as
        // read.
        waitFor { news.snapshot().first { it?.id == 1L }?.read == AsyncData.Success(true) }
        assertTrue(runBlocking { messages("news", 1) }.first { it.id == 1L }.read)

        model.mailManager.delete(1)
        // After delete, one message is left on screen and on the server, with id 2.
        waitFor { news.size == 1 }
        assertEquals(listOf(2L), runBlocking { messages("news", 1) }.map { it.id })
        model.viewModelScope.cancel()
    }
}
