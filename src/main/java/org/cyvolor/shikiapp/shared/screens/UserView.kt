/*
 * Draws the profile once the user is known, the mail section, and the language settings dialog.
 * UserView shows either the main profile column, whose buttons open sections through ToggleDialog,
 * or, for the mail, clubs and history states, a full-screen section with its own top bar and back
 * handling. Mail switches between an open conversation taken from uiState and three tabs backed by
 * mailManager flows. SettingsScreen writes the chosen language tag to preferences.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import java.util.Locale
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.ProfileState
import org.cyvolor.shikiapp.shared.models.states.showDialogs
import org.cyvolor.shikiapp.shared.models.ui.User
import org.cyvolor.shikiapp.shared.models.viewModels.MailManager
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.shared.ui.templates.CircleContentImage
import org.cyvolor.shikiapp.shared.ui.templates.DialogList
import org.cyvolor.shikiapp.shared.ui.templates.HtmlContent
import org.cyvolor.shikiapp.shared.ui.templates.MediaListItem
import org.cyvolor.shikiapp.shared.ui.templates.Messages
import org.cyvolor.shikiapp.shared.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.shared.ui.templates.Notifications
import org.cyvolor.shikiapp.shared.utils.navigation.BarVisibility
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.action_close
import shikiapp.composeapp.generated.resources.action_settings
import shikiapp.composeapp.generated.resources.action_sign_out
import shikiapp.composeapp.generated.resources.club_clubs
import shikiapp.composeapp.generated.resources.label_dialogs
import shikiapp.composeapp.generated.resources.label_history
import shikiapp.composeapp.generated.resources.label_mail
import shikiapp.composeapp.generated.resources.label_news
import shikiapp.composeapp.generated.resources.label_notifications
import shikiapp.composeapp.generated.resources.text_comments

@Composable
fun UserView(
    user: User,
    uiState: ProfileState,
    mailManager: MailManager,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    onToggleSignOut: () -> Unit,
    barVisibility: BarVisibility
) {
    // Pairs each button label with the dialog state it opens; the same list supplies the top bar
    // title of an open section.
    val actions = listOf(
        Res.string.text_comments to BaseDialogState.Comments,
        Res.string.label_mail to BaseDialogState.User.Mail,
        Res.string.club_clubs to BaseDialogState.User.Clubs,
        Res.string.label_history to BaseDialogState.User.History,
        Res.string.action_settings to BaseDialogState.User.Settings
    )
    val dialog = uiState.dialogState
    // Mail, clubs and history take the whole screen (ProfileScreen hides the bar); back leaves an open
    // conversation first.
    if (dialog is BaseDialogState.User && dialog != BaseDialogState.User.Settings && dialog != BaseDialogState.User.Logout) {
        // ToggleDialog(null) clears dialogState, which brings back the profile column.
        val onBack = {
            if (uiState.showDialogs) mailManager.closeDialog() else onEvent(ContentDetailEvent.ToggleDialog(null))
        }
        // The same onBack serves the system back press and the top bar icon, so both behave alike.
        BackHandler(onBack = onBack)
        Column(Modifier.fillMaxSize()) {
            // The title is the label paired with the open state in actions.
            TopAppBar(
                title = { Text(stringResource(actions.first { it.second == dialog }.first)) },
                navigationIcon = { NavigationIcon(onBack) }
            )
            // Any state reaching this branch other than Mail and Clubs shows the history list.
            when (dialog) {
                BaseDialogState.User.Mail -> Mail(uiState, mailManager, onNavigate)
                BaseDialogState.User.Clubs -> LazyColumn {
                    // Items are keyed by club id, and each one opens its club screen.
                    items(user.clubs, key = { it.id }) { MediaListItem(it.title, it.poster) { onNavigate(Screen.Club(it.id)) } }
                }
                else -> {
                    // Collected inside the section, so the history pager is read only while this
                    // section is composed.
                    val history = user.history.collectAsLazyPagingItems()
                    LazyColumn {
                        // Reading history[index] also lets the pager load around that index; a
                        // null item is not loaded yet and draws nothing.
                        items(history.itemCount, history.itemKey { it.id }) { index ->
                            history[index]?.let {
                                MediaListItem(it.title, it.image, statusText = it.description.text, seriesKind = it.kind, yearText = it.date) {
                                    // An entry without targetId ignores the click.
                                    it.targetId?.let { id -> onNavigate(it.kind.linkedType.navigateTo(id)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    } else Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircleContentImage(user.avatar, Modifier.size(96.dp))
        Text(user.nickname, style = MaterialTheme.typography.headlineSmall)
        // Each button sends its state through ToggleDialog, which the view model applies whether
        // or not the user is logged in.
        actions.forEach { (label, state) ->
            FilledTonalButton(
                onClick = { onEvent(ContentDetailEvent.ToggleDialog(state)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(label)) }
        }
        // Sign out goes through onToggleSignOut rather than actions, so it has no section of its
        // own.
        OutlinedButton(onToggleSignOut, Modifier.fillMaxWidth()) { Text(stringResource(Res.string.action_sign_out)) }
    }
}

@Composable
private fun Mail(
    uiState: ProfileState,
    mailManager: MailManager,
    onNavigate: (Screen) -> Unit
) {
    // The selected tab survives recreation through rememberSaveable: 0 is dialogs, 1 is news, and
    // any other index is notifications.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val conversation = uiState.conversation
    // A non-null conversation in uiState replaces the tabs with its messages.
    if (conversation != null) {
        val messages by mailManager.conversation.collectAsStateWithLifecycle()
        // messages is the state AnimatedScreen draws from, and the lambda asks mailManager to load
        // this conversation again.
        AnimatedScreen(messages, { mailManager.getDialog(conversation, false) }) { list ->
            LazyColumn {
                items(list, key = { it.id }) {
                    // Each message shows its HTML body under the sender's nickname and createdAt,
                    // exactly as received, with the sender's avatar.
                    ListItem(
                        headlineContent = { HtmlContent(it.body) },
                        overlineContent = { Text(it.from.nickname + " · " + it.createdAt) },
                        leadingContent = { CircleContentImage(it.from.avatar, Modifier.size(40.dp)) }
                    )
                }
            }
        }
    } else Column {
        PrimaryTabRow(selectedTabIndex = tab) {
            listOf(Res.string.label_dialogs, Res.string.label_news, Res.string.label_notifications).forEachIndexed { index, label ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(label)) })
            }
        }
        when (tab) {
            0 -> {
                val dialogs by mailManager.dialogs.collectAsStateWithLifecycle()
                // Runs each time the dialogs tab enters composition, so switching back to the tab
                // refreshes the list.
                LaunchedEffect(Unit) { mailManager.loadDialogs() }
                // Picking a dialog calls getDialog, and loadDialogs is passed so the list can
                // reload itself.
                DialogList(dialogs, mailManager::getDialog, mailManager::loadDialogs)
            }
            // News and notifications are paged flows collected only while their tab is shown; both
            // get markRead and delete for each message.
            1 -> Messages(mailManager.news.collectAsLazyPagingItems(), onNavigate, mailManager::markRead, mailManager::delete)
            else -> Notifications(mailManager.notifications.collectAsLazyPagingItems(), mailManager::markRead, mailManager::delete, onNavigate)
        }
    }
}

// The app language, stored and applied at once (App re-reads it).
@Composable
fun SettingsScreen(
    visibility: Boolean,
    onDismiss: () -> Unit
) {
    // Nothing is composed while visibility is false, and both the close button and dismissal call
    // onDismiss.
    if (visibility) AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(Res.string.action_close)) } },
        title = { Text(stringResource(Res.string.action_settings)) },
        text = {
            Column {
                // Each language tag is paired with the language's own name, and a click on the row
                // stores the tag.
                listOf("ru" to "Русский", "en" to "English").forEach { (tag, name) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { preferences.language = tag },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The selection follows Locale.getDefault(), so it shows the language in
                        // effect rather than reading the stored value. With onClick null, the row
                        // handles the click.
                        RadioButton(selected = Locale.getDefault().language == tag, onClick = null)
                        Text(name)
                    }
                }
            }
        }
    )
}
