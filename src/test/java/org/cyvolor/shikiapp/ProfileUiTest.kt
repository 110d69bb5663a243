/*
 * Drives the profile screens of MainActivity through Compose semantics against the StandIn server
 * that UiSetup starts: signing in and out, history, wall comments, mail and switching the
 * language. Every test signs in through the redirect helper. signInShowsProfile first checks that
 * the sign-in button is there. The mail test checks both the screen and the server's own copy of
 * the messages, read through the network client, so the UI and the backend have to agree.
 */
package org.cyvolor.shikiapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.network.client.messages
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ProfileUiTest : UiSetup() {
    @Test
    fun signInShowsProfile() {
        waitFor("Войти")
        signIn()
        waitFor("Почта")
    }

    @Test
    fun signOut() {
        signIn()
        click("Выйти")
        click("Да")
        waitFor("Войти")
        // "Тестер" is the nickname that signIn waits for, so its absence shows the profile was
        // cleared.
        waitFor("Тестер", gone = true)
    }

    @Test
    fun history() {
        signIn()
        click("История")
        waitFor("Небесный путь: Повесть")
        waitFor("Небесный путь 2")
    }

    @Test
    fun wallComment() {
        signIn()
        click("Комментарии")
        waitFor("Привет!")
        rule.onNode(hasSetTextAction()).performTextInput("Новая запись")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Новая запись")
    }

    // Text measured for real: the news card's title and line keep their width, the buttons sit under them.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mailMarkReadAndDelete() {
        signIn()
        click("Почта")
        waitFor("Вступай в наш клуб!")
        click("Новости")
        waitFor("Небесный путь 2")
        // Both nodes come from the unmerged tree, so the bounds are those of the text itself
        // rather than of the whole card.
        val title = rule.onNodeWithText("Небесный путь 2", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val line = rule.onNodeWithText("★ 7.90", substring = true, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // The title has a real width, and the "★ 7.90" line is less than two title heights tall.
        // For example, a 20-px title needs the line to be under 40 px, so it did not wrap into a
        // narrow column.
        assertTrue(title.width > 0 && line.height < 2 * title.height)
        assertTrue(button("Небесный путь 2").fetchSemanticsNode().boundsInRoot.top >= line.bottom)
        // Reads message 1 of the news folder from the server, not from the screen.
        val isRead = { runBlocking { messages("news", 1) }.first { it.id == 1L }.read }
        button("Небесный путь 2").performClick()
        // After the first button is pressed, the message is read on the server and the item shows
        // two buttons. Index 0 then toggles read back off, and index 1 removes the item.
        rule.waitUntil(10_000) { isRead() && buttons("Небесный путь 2").fetchSemanticsNodes().size == 2 }
        button("Небесный путь 2").performClick()
        rule.waitUntil(10_000) { !isRead() }
        button("Небесный путь 2", 1).performClick()
        waitFor("Небесный путь 2", gone = true)
    }

    @Test
    fun languageFromSettings() {
        signIn()
        click("Настройки")
        click("English")
        click("Close")
        // After choosing English, the tab labels are expected in English.
        waitFor("Lists")
        waitFor("Mail")
    }
}
