/*
 * Exercises the title, character, person and club pages against the StandIn server: dialogs opened
 * from a page, a manga rate, a favourite, comments and joining a club. The pages fill in
 * asynchronously, so the helpers wait or retry. inDialog tells apart stacked dialogs by a text
 * inside them. closeDialog presses that dialog's own back arrow and waits until it is gone. until
 * repeats an action until it stops throwing.
 */
package org.cyvolor.shikiapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.cyvolor.shikiapp.shared.network.client.userRates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen: every section of a page is on it without scrolling. 320dp wide: at 360dp the rate dialog never idles.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w320dp-h2000dp")
class TitlePagesUiTest : UiSetup() {
    private fun openAnime() {
        signIn()
        click("Списки")
        click("Просмотрено")
        click("Небесный путь")
        waitFor("Небесный путь / Sora no Michi")
    }

    /**
     * Matches any node under a dialog that contains the text somewhere, so the frames dialog and
     * the frame viewer opened over it can be addressed separately.
     */
    private fun inDialog(text: String) = hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(text)))

    private fun closeDialog(text: String) {
        rule.onNode(hasContentDescription("Назад") and inDialog(text)).performClick()
        // Waits until no node remains under a dialog holding that text, so the next step does not
        // find the closing one.
        rule.waitUntil(10_000) { rule.onAllNodes(inDialog(text)).fetchSemanticsNodes().isEmpty() }
    }

    // The arrow right of a section title that has no description of its own
    private fun arrowAfter(title: String) {
        // Takes the title's siblings and clicks the one right after the title. The title is found
        // by its Text semantics, because the arrow carries no text or description.
        val nodes = rule.onNodeWithText(title).onParent().onChildren()
        val i = nodes.fetchSemanticsNodes().indexOfFirst { title in it.config.getOrElse(SemanticsProperties.Text) { listOf() }.map { t -> t.text } }
        nodes[i + 1].performClick()
    }

    /**
     * An assertion error or a missing node both count as "not yet". The check is rerun until it
     * passes or 10 seconds run out.
     */
    private fun until(check: () -> Unit) = rule.waitUntil(10_000) { runCatching(check).isSuccess }

    @Test
    fun animePageAndDialogs() {
        openAnime()
        rule.onNodeWithContentDescription("Связанное").performClick()
        waitFor("Хронология")
        closeDialog("Хронология")

        arrowAfter("Кадры")
        // Clicks the first clickable item inside a scrollable list in the frames dialog, retrying
        // while the frames are still loading.
        until { rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()) and inDialog("Кадры"))[0].performClick() }
        // "1 / 3" is the counter of the frame viewer opened on the first of three frames.
        waitFor("1 / 3")
        closeDialog("1 / 3")
        // Closing the viewer leaves the frames dialog under it still open.
        rule.onNode(hasText("Кадры") and hasAnyAncestor(isDialog())).assertExists()
        closeDialog("Кадры")

        arrowAfter("Видео")
        waitFor("Трейлеры")
        click("Трейлер")
        // Robolectric records the started intent, so the trailer's URL is checked without a
        // browser running.
        assertEquals("https://example.com/v/1", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun mangaRateCreateThenDelete() {
        signIn()
        click("Списки")
        // The second toggleable control, index 1, switches the lists to manga.
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Запланировано")
        click("Небесный путь")
        click("Долина ветра")
        waitFor("Долина ветра / Kaze no Tani")
        // True while user 1's manga rates on the server include target 2.
        val rated = { runBlocking { userRates(1, "Manga") }.any { it.targetId == 2L } }
        // The rate button may not react yet while the page loads, so the click is repeated until a
        // dialog shows.
        until { rule.onNodeWithContentDescription("Оценить").performClick(); rule.onNode(isDialog()).assertExists() }
        click("Сохранить")
        rule.waitUntil(10_000) { rated() }
        // Reopening the dialog now offers "Удалить", which only appears once the rate exists.
        until { rule.onNodeWithContentDescription("Оценить").performClick(); rule.onNodeWithText("Удалить").assertExists() }
        click("Удалить")
        rule.waitUntil(10_000) { !rated() }
    }

    @Test
    fun characterFavouriteToggle() {
        openAnime()
        click("Аои Сора")
        waitFor("空 葵")
        val favourite = { rule.onNodeWithContentDescription("Избранное") }
        // The character starts as a favourite. Two clicks take it off and put it back, leaving the
        // server as it was.
        until { favourite().assertIsOn() }
        favourite().performClick()
        until { favourite().assertIsOff() }
        favourite().performClick()
        until { favourite().assertIsOn() }
    }

    @Test
    fun personRolesAndDates() {
        openAnime()
        click("Таро Ито")
        waitFor("Дата смерти")
        waitFor("Дата рождения")
        waitFor("1960")
        waitFor("Роли")
        waitFor("Сюжет и рисовка")
    }

    @Test
    fun commentWriteEditDelete() {
        openAnime()
        rule.onNodeWithContentDescription("Комментарии").performClick()
        waitFor("Согласен, финал отличный.")
        rule.onNode(hasSetTextAction()).performTextInput("Новый комментарий")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Новый комментарий")
        // Index 0 picks the first edit button on the page. Its text field is then replaced in
        // place before sending.
        rule.onAllNodesWithContentDescription("Изменить")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Исправленный комментарий")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Исправленный комментарий")
        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        waitFor("Исправленный комментарий", gone = true)
    }

    private fun openClub() {
        signIn()
        click("Клубы")
        click("Клуб неба")
        waitFor("Всё о «Небесном пути».")
    }

    @Test
    fun clubMembersOpenMember() {
        openClub()
        click("Участники")
        click("Аканэ")
        click("Просмотрено")
        waitFor("Песня звёзд")
    }

    // The toast is posted to the main looper, which only idling runs.
    private fun toast(text: String) = rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun clubJoinThenLeave() {
        openClub()
        // The club's bar comes last: back, comments, more
        val sheet = { action: String ->
            rule.onAllNodes(hasClickAction()).onLast().performClick()
            click(action)
        }
        // The last clickable node is the bar's "more" button. Its sheet offers the action named
        // here.
        sheet("Клубы")
        click("Ветряной клуб")
        waitFor("Для любителей манхвы.")
        sheet("Присоединиться")
        // Joining and leaving report only through a toast, so the toast text is the check.
        toast("Вы вступили в клуб")
        sheet("Покинуть клуб")
        toast("Вы покинули клуб")
    }
}
