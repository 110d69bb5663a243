/*
 * Checks the anime, character, club and person detail view models against StandIn. await runs the
 * Robolectric main looper and polls a reader until it returns non-null, and data() unwraps a
 * Response.Success. signIn follows the authorize redirect by hand to get a code, exchanges it and
 * sets userId. It has to run before a model is built whenever the test expects signed-in state.
 * collect gathers a one-off event flow into a list inside the model's scope, so the tests read
 * events by index in the order they were sent.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.CommentEvent
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.shared.network.client.club
import org.cyvolor.shikiapp.shared.network.client.comments
import org.cyvolor.shikiapp.shared.network.client.details
import org.cyvolor.shikiapp.shared.network.client.exchangeCode
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    /**
     * This is kept so that the failed-load test can point baseUrl at a dead port and then restore
     * it.
     */
    private lateinit var url: String

    @Before
    fun setUp() {
        preferences = Preferences(RuntimeEnvironment.getApplication())
        url = StandIn.start()
        preferences.baseUrl = url
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * await makes up to 500 tries 20 ms apart, roughly 10 seconds, before it fails. Idling the
     * main looper on each try lets the work posted to it run between reads.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun <T> Response<T, Exception>.data() = (this as? Response.Success)?.data

    private fun signIn() = runBlocking {
        // Redirects are not followed, so the Location header that carries code= can be read
        // directly.
        val connection = URL(ApiRoutes.authUri).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        exchangeCode(connection.getHeaderField("Location").substringAfter("code="))
        // This is set by hand because the tests take user 1 as the signed-in user.
        preferences.userId = 1
    }

    /**
     * toList keeps collecting for as long as viewModelScope lives and appends each emission to the
     * returned list, which the tests read while it grows.
     */
    private fun <T> androidx.lifecycle.ViewModel.collect(flow: Flow<T>) = mutableListOf<T>().also {
        viewModelScope.launch { flow.toList(it) }
    }

    private fun handle(id: Any) = SavedStateHandle(mapOf("id" to id))

    @Test
    fun animePageLoadMapsTheStandInsAnime() {
        // When not signed in, favoured comes back as a loaded false.
        val anime = AnimeViewModel(handle("1")).run { await { response.value.data() } }
        assertEquals("Небесный путь / Sora no Michi", anime.title)
        assertEquals(AsyncData.Success(false), anime.favoured)
        assertEquals(listOf("1", "2"), anime.charactersMain.map { it.id })
    }

    @Test
    fun favouriteToggleFlipsItOnTheServerAndInTheModel() {
        signIn()
        val model = AnimeViewModel(handle("1"))
        assertEquals(AsyncData.Success(true), await { model.response.value.data() }.favoured)
        model.onEvent(ContentDetailEvent.Media.Anime.ToggleFavourite)
        // Right after the toggle, favoured is Loading because the request has not finished yet.
        // The next line waits for it to flip to false.
        assertEquals(AsyncData.Loading, model.response.value.data()!!.favoured)
        await { model.response.value.data()!!.favoured.takeIf { it == AsyncData.Success(false) } }
        assertEquals(false, runBlocking { details(LinkedType.ANIME, "1").favoured })
    }

    @Test
    fun commentsAreCreatedEditedAndDeleted() {
        signIn()
        val model = CharacterViewModel(handle("1"))
        await { model.response.value.data() }
        val events = model.collect(model.commentEvent)
        // server() reads page 1 of topic 301's comments straight from the API. StandIn sorts them
        // newest first, so first() is the latest comment.
        fun server() = runBlocking { comments("Topic", 301, 1) }

        model.onEvent(ContentDetailEvent.CreateComment("Новый", false))
        // The Created, Updated and Deleted events arrive in order, at indexes 0, 1 and 2.
        val created = (await { events.getOrNull(0) } as CommentEvent.Created).comment
        assertTrue(created.canEdit)
        assertEquals("Новый", server().first().htmlBody)
        model.onEvent(ContentDetailEvent.UpdateComment(created.id, "Правка", true))
        assertEquals(created.id, (await { events.getOrNull(1) } as CommentEvent.Updated).comment.id)
        assertEquals("Правка", server().first().htmlBody)
        model.onEvent(ContentDetailEvent.DeleteComment(created.id))
        assertEquals(CommentEvent.Deleted(created.id), await { events.getOrNull(2) })
        assertTrue(server().none { it.id == created.id })
        // After the delete, no send is still marked as in progress.
        assertEquals(false, model.state.value.isSendingComment)
    }

    @Test
    fun clubJoinThenLeaveWithTheMessage() {
        signIn()
        val model = ClubViewModel(handle("2"))
        await { model.response.value.data() }
        // joinChannel emits one message per join or leave, read here by index.
        val messages = model.collect(model.joinChannel)
        model.onEvent(ContentDetailEvent.Club.JoinClub)
        assertEquals("Вы вступили в клуб", await { messages.getOrNull(0) })
        assertTrue(model.state.value.isMember && runBlocking { club("2").isMember })
        model.onEvent(ContentDetailEvent.Club.LeaveClub)
        assertEquals("Вы покинули клуб", await { messages.getOrNull(1) })
        assertTrue(!model.state.value.isMember && !runBlocking { club("2").isMember })
    }

    @Test
    fun failedLoadGivesErrorAndLoadDataRetries() {
        // ServerSocket(0) binds a free port and use closes it at once, so the URL points at a port
        // with nothing listening and the first load fails.
        preferences.baseUrl = ServerSocket(0).use { "http://localhost:${it.localPort}" }
        val model = PersonViewModel(handle(2L))
        await { model.response.value as? Response.Error }
        preferences.baseUrl = url
        // Once the good URL is back, loadData retries on the same model and ends in Success.
        model.loadData()
        assertEquals("Сэйю", await { model.response.value.data() }.jobTitle)
    }
}
