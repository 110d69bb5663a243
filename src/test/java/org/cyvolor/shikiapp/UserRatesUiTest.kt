package org.cyvolor.shikiapp

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.network.client.rate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        waitFor("3 / ")
        button("Небесный путь 2").performClick()
        waitFor("4 / ")
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor("Небесный путь 2", gone = true)
        click("Название")
        rule.onNodeWithText("Название").assertIsSelected()
        rule.onNode(hasSetTextAction()).performTextInput("Долина")
        waitFor("Пусто")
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
        assertTrue(runCatching { runBlocking { rate(2) } }.isFailure)
    }

    @Test
    fun signedOutListsAskToSignIn() {
        click("Списки")
        waitFor("Войдите, чтобы вести списки")
    }
}
