/*
 * Tests the user's own rate lists against the StandIn server: raising progress, switching to
 * manga, sorting, searching, the wide grid, editing and deleting a rate, and the prompt shown when
 * signed out. Server state is seeded or checked directly through the network client under
 * runBlocking, next to what the screen shows.
 */
package org.cyvolor.shikiapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.models.data.RateRequest
import org.cyvolor.shikiapp.shared.network.client.createRate
import org.cyvolor.shikiapp.shared.network.client.rate
import org.cyvolor.shikiapp.shared.network.client.updateRate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UserRatesUiTest : UiSetup() {
    private fun openWatching() {
        signIn()
        click("Списки")
        click("Смотрю")
        waitFor("Небесный путь 2")
    }

    @Test
    fun ownListsIncrementMangaSortSearch() {
        openWatching()
        // Progress starts at 3. The item's first button raises it to 4.
        waitFor("3 / ")
        button("Небесный путь 2").performClick()
        waitFor("4 / ")
        // The second toggleable switches to manga, where this anime is no longer listed.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor("Небесный путь 2", gone = true)
        click("Название")
        rule.onNodeWithText("Название").assertIsSelected()
        rule.onNode(hasSetTextAction()).performTextInput("Долина")
        // Nothing in the list matches "Долина", so the empty state shows.
        waitFor("Пусто")
    }

    // A wide window shows only the grid, here lower than one row; a new order brings it back to the top.
    @Test
    @Config(qualifiers = "ru-w900dp-h400dp")
    fun wideGridReturnsToTopOnSort() {
        signIn()
        // Seeds two watching rates before the lists open: rate 1 moved to watching and a new one
        // for anime 3. This gives the grid enough items to scroll.
        runBlocking {
            updateRate(1, RateRequest(status = "watching"))
            createRate(RateRequest(targetId = 3, targetType = "Anime", status = "watching", score = 5))
        }
        click("Списки")
        click("Смотрю")
        waitFor("Песня звёзд")
        // The scrollable nested inside another scrollable is the grid. Scrolling it to index 2
        // moves the first item out of view.
        rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasScrollToIndexAction())).performScrollToIndex(2)
        click("Оценка")
        // After the new sort order, the first title is visible again, so the grid went back to the
        // top.
        rule.onNodeWithText("Небесный путь").assertIsDisplayed()
    }

    @Test
    fun editAndDeleteRate() {
        openWatching()
        rule.onNodeWithText("Небесный путь 2").performTouchInput { longClick() }
        rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextReplacement("8")
        click("Сохранить")
        rule.waitUntil(10_000) { runBlocking { rate(2) }.score == 8 }
        rule.onNodeWithText("Небесный путь 2").performTouchInput { longClick() }
        click("Удалить")
        waitFor("Небесный путь 2", gone = true)
        // Once the rate is deleted, reading it from the server throws.
        assertTrue(runCatching { runBlocking { rate(2) } }.isFailure)
    }

    @Test
    fun signedOutListsAskToSignIn() {
        // Without signIn, the lists screen only asks the user to sign in.
        click("Списки")
        waitFor("Войдите, чтобы вести списки")
    }
}
