/*
 * Runs UserRateViewModel against the StandIn server, whose base URL setUp writes into a fresh
 * Preferences before each test. Each test builds the model through model() and then polls with
 * waitFor until the expected list or response state appears. Tests that need a signed-in user call
 * exchangeCode first, so a token exists before the model starts loading. In the first test,
 * create, update, increment and delete each wait for the list to show the previous step before the
 * next one starts.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.NewRateEvent
import org.cyvolor.shikiapp.shared.models.data.RateRequest
import org.cyvolor.shikiapp.shared.network.client.createRate
import org.cyvolor.shikiapp.shared.network.client.exchangeCode
import org.cyvolor.shikiapp.shared.network.client.userRates
import org.cyvolor.shikiapp.shared.network.response.RatesResponse
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.OrderRates
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus.COMPLETED
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus.WATCHING
import org.cyvolor.shikiapp.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserRateViewModelTest {
    @Before
    fun setUp() {
        preferences = Preferences(RuntimeEnvironment.getApplication())
        // This must be set before any model or client call, so that requests go to the port
        // StandIn has just bound.
        preferences.baseUrl = StandIn.start()
    }

    @After
    fun tearDown() = StandIn.stop()

    // the lists load while collected, as on screen
    private fun model(handle: SavedStateHandle = SavedStateHandle()) = UserRateViewModel(handle).also {
        it.viewModelScope.launch { it.response.collect {} }
        it.viewModelScope.launch { it.rates.collect {} }
    }

    /**
     * A status with no entry in the map gives an empty list instead of null, so assertions on an
     * empty status compare against [].
     */
    private fun UserRateViewModel.list(status: WatchStatus) = rates.value[status].orEmpty()

    private fun UserRateViewModel.titles(status: WatchStatus) = list(status).map { it.title }

    @Test
    fun rateCreateUpdateIncrementDelete() {
        // Without this sign-in the own list ends as Unlogged, as signedOutListsAreUnlogged shows.
        runBlocking { exchangeCode(authCode()) }
        val model = model()
        waitFor { model.response.value == RatesResponse.Success }

        // The create callback increments this counter, and waiting on it is how the test knows the
        // request has finished.
        var changed = 0
        model.onEvent(NewRateEvent.SetStatus(WATCHING))
        model.create("3", LinkedType.ANIME) { changed++ }
        waitFor { changed == 1 }
        // This reloads after create, so that the new rate appears in the list of the status chosen
        // by the SetStatus event above.
        model.loadRates()
        waitFor { "Песня звёзд" in model.titles(WATCHING) }
        val rate = model.list(WATCHING).first { it.contentId == "3" }

        // getRate opens the edit dialog for this rate, and update closes the dialog before the
        // server answers, which is why the new score is awaited afterwards.
        model.getRate(rate)
        assertTrue(model.showEditDialog)
        model.onEvent(NewRateEvent.SetScore(7))
        model.update()
        assertFalse(model.showEditDialog)
        waitFor { model.list(WATCHING).any { it.id == rate.id && it.scoreString == "7" } }

        // The rate was created with no episodes, so one increment has to show exactly 1.
        model.incrementUserRate(rate.id)
        waitFor { model.list(WATCHING).any { it.id == rate.id && it.episodes == 1 } }

        // delete takes no id, and the test expects it to remove the rate picked with getRate
        // above.
        model.delete()
        waitFor { model.list(WATCHING).none { it.id == rate.id } }
        // This checks the server's own list as well, not only the model's list.
        assertTrue(runBlocking { userRates(1, "Anime") }.none { it.id == rate.id })
    }

    @Test
    fun listsSortedAndFilteredBySearch() {
        runBlocking {
            exchangeCode(authCode())
            // This adds a second COMPLETED rate, on content 3 with score 8, so that there are two
            // entries to order.
            createRate(RateRequest(3, "Anime", "completed", 8))
        }
        val model = model()
        // latest update first
        waitFor { model.titles(COMPLETED) == listOf("Песня звёзд", "Небесный путь") }
        model.setOrder(OrderRates.SCORE)
        waitFor { model.titles(COMPLETED) == listOf("Небесный путь", "Песня звёзд") }
        // Choosing SCORE a second time restores the earlier order, so repeating the same order key
        // reverses the direction.
        model.setOrder(OrderRates.SCORE)
        waitFor { model.titles(COMPLETED) == listOf("Песня звёзд", "Небесный путь") }

        // The lowercase query still matches a capitalised title, and it filters every status,
        // which WATCHING shows below.
        model.setSearch("небес")
        waitFor { model.titles(COMPLETED) == listOf("Небесный путь") }
        assertEquals(listOf("Небесный путь 2"), model.titles(WATCHING))
    }

    @Test
    fun signedOutListsAreUnlogged() {
        val own = model()
        waitFor { own.response.value == RatesResponse.Unlogged }
        // With a userId in the handle the model shows that user's list, which is not editable.
        // StandIn answers 403 for a private user's rates when the caller is someone else.
        val closed = model(SavedStateHandle(mapOf("userId" to 3L)))
        assertFalse(closed.editable)
        waitFor { closed.response.value == RatesResponse.NoAccess }
    }
}
