/*
 * Picks what the profile tab shows from the login response that ProfileViewModel emits: a sign-in
 * prompt, a spinner, a reload button, or the user's profile with its comment sheet. ProfileScreen
 * collects two flows from the view model. The login response chooses the screen, and the UI state
 * holds the open dialog, the comment-sending flag and showDialogs. User actions go back as
 * ContentDetailEvent values through viewModel.onEvent, mostly ToggleDialog with a BaseDialogState
 * to open a dialog or null to close it. Because the settings sheet and the sign-out dialog sit
 * outside the response branch, they read the same dialogState field whatever the login state.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import org.cyvolor.shikiapp.shared.events.ContentDetailEvent
import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.states.showDialogs
import org.cyvolor.shikiapp.shared.models.viewModels.ProfileViewModel
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.shared.network.response.LoginResponse
import org.cyvolor.shikiapp.shared.ui.templates.Comments
import org.cyvolor.shikiapp.shared.utils.rememberVerifiedDomain
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.navigation.localBarVisibility
import org.cyvolor.shikiapp.shared.utils.ui.rememberCommentListState
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.action_cancel
import shikiapp.composeapp.generated.resources.action_reload
import shikiapp.composeapp.generated.resources.action_settings
import shikiapp.composeapp.generated.resources.action_yes
import shikiapp.composeapp.generated.resources.text_action_sign_in
import shikiapp.composeapp.generated.resources.text_add_app_links
import shikiapp.composeapp.generated.resources.text_ask_sign_out
import shikiapp.composeapp.generated.resources.text_forward_to_browser
import shikiapp.composeapp.generated.resources.text_pay_attention

@Composable
fun ProfileScreen(
    onNavigate: (route: Screen) -> Unit
) {

    // Read once here so the same bar controller goes both to UserView and to the LaunchedEffect
    // below that hides or shows the bar.
    val barVisibility = localBarVisibility.current

    // The factory lambda runs only when the ViewModelStore has no ProfileViewModel yet, and
    // createSavedStateHandle builds the handle from the CreationExtras the viewModel call
    // provides.
    val viewModel = viewModel {
        ProfileViewModel(createSavedStateHandle())
    }

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // nothing is collected while the screen is in the background.
    val responseState by viewModel.response.collectAsStateWithLifecycle()
    val userUiState by viewModel.state.collectAsStateWithLifecycle()

    // The delegated state is copied into a local val because a delegated property cannot be
    // smart-cast, and the Logged branch needs response.user. Every non-profile branch wires its
    // settings button to ToggleDialog(Settings), so settings can be opened before signing in.
    when (val response = responseState) {
        is LoginResponse.NotLogged -> LoginScreen(
            onClick = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.User.Settings)) }
        )

        is LoginResponse.Logging -> LoadingScreen(
            onClick = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.User.Settings)) }
        )

        is LoginResponse.NetworkError -> ErrorScreen(
            onReload = viewModel::loadData,
            onClick = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(BaseDialogState.User.Settings)) }
        )

        is LoginResponse.Logged -> {

            // Sign-out goes through onShowSignOut rather than signOut, so the user sees the
            // confirmation dialog first and the actual sign-out happens only from DialogLogout.
            UserView(
                user = response.user,
                uiState = userUiState,
                mailManager = viewModel.mailManager,
                onEvent = viewModel::onEvent,
                onNavigate = onNavigate,
                onToggleSignOut = viewModel::onShowSignOut,
                barVisibility = barVisibility,
            )

            // Built from the loaded user's comments together with the view model's commentEvent,
            // which Comments receives through this state.
            val commentState = rememberCommentListState(
                comments = response.user.comments,
                commentEvent = viewModel.commentEvent
            )

            // The sheet is composed for every logged-in render but is visible only while
            // dialogState is BaseDialogState.Comments. Create, update and delete all turn into
            // ContentDetailEvent values sent through the same onEvent as other actions.
            Comments(
                state = commentState,
                isVisible = userUiState.dialogState is BaseDialogState.Comments,
                isSending = userUiState.isSendingComment,
                onDismiss = {
                    viewModel.onEvent(ContentDetailEvent.ToggleDialog(null))
                },
                onNavigate = onNavigate,
                onCreate = { content, isSpoiler ->
                    viewModel.onEvent(ContentDetailEvent.CreateComment(content, isSpoiler))
                },
                onUpdate = { id, content, isSpoiler ->
                    viewModel.onEvent(ContentDetailEvent.UpdateComment(id, content, isSpoiler))
                },
                onDelete = { id ->
                    viewModel.onEvent(ContentDetailEvent.DeleteComment(id))
                }
            )
        }
    }

    // Stored under its own name and used as a key of the effect below.
    val baseDialogState = userUiState.dialogState

    // The keys restart the effect whenever the dialog state or the showDialogs flag changes, so
    // the bar follows every dialog transition.
    LaunchedEffect(baseDialogState, userUiState.showDialogs) {
        // && binds tighter than ||, so this reads as (a dialog other than Logout is open) or
        // showDialogs. For example, dialogState = Logout with showDialogs = false shows the bar,
        // while dialogState = null with showDialogs = true hides it.
        if (
            userUiState.dialogState != null &&
            userUiState.dialogState != BaseDialogState.User.Logout ||
            userUiState.showDialogs
        ) {
            barVisibility.hide()
        } else {
            barVisibility.show()
        }
    }

    // Always composed, with visibility driving whether it appears, and placed outside the when so
    // the settings buttons on the sign-in, loading and error screens can open it.
    SettingsScreen(
        visibility = userUiState.dialogState is BaseDialogState.User.Settings,
        onDismiss = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(null)) }
    )

    // Composed only in the Logout state. Cancel resets the dialog to null, and confirm calls
    // signOut.
    if (userUiState.dialogState is BaseDialogState.User.Logout) {
        DialogLogout(
            onDismiss = { viewModel.onEvent(ContentDetailEvent.ToggleDialog(null)) },
            onConfirm = viewModel::signOut
        )
    }
}

/**
 * If rememberVerifiedDomain reports the domain as verified, a button opens ApiRoutes.authUri
 * through the platform URI handler. Otherwise the user is told to add app links and gets a button
 * that runs domain.onSettingsLaunch instead of signing in.
 */
@Composable
private fun LoginScreen(
    onClick: () -> Unit
) {

    val uriHandler = LocalUriHandler.current
    val domain = rememberVerifiedDomain()

    // IconButtonSettings needs this Box as its BoxScope receiver to align itself to the top end
    // corner.
    Box(modifier = Modifier.fillMaxSize()) {

        IconButtonSettings(onClick = onClick)

        if (domain.isVerified()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(240.dp)
            ) {
                Button(
                    onClick = { uriHandler.openUri(ApiRoutes.authUri) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = stringResource(Res.string.text_action_sign_in))
                }

                Text(
                    text = stringResource(Res.string.text_forward_to_browser),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(Res.string.text_pay_attention),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )

                Text(
                    text = stringResource(Res.string.text_add_app_links),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )

                FilledTonalButton(
                    onClick = domain::onSettingsLaunch
                ) {
                    Text(text = stringResource(Res.string.action_settings))
                }
            }
        }
    }
}

/**
 * Spinner shown while the login response is Logging, with the settings button still reachable.
 */
@Composable
private fun LoadingScreen(
    onClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        IconButtonSettings(onClick = onClick)
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    }
}

/**
 * onReload calls the view model's loadData, which gives a way back from NetworkError.
 */
@Composable
private fun ErrorScreen(
    onReload: () -> Unit,
    onClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        IconButtonSettings(onClick = onClick)
        FilledTonalButton(
            onClick = onReload,
            modifier = Modifier.align(Alignment.Center)
        ) {
            Text(text = stringResource(Res.string.action_reload))
        }
    }
}

/**
 * Declared as a BoxScope extension because align(Alignment.TopEnd) exists only inside a Box. All
 * three non-profile screens share it.
 */
@Composable
private fun BoxScope.IconButtonSettings(
    onClick: () -> Unit
) = IconButton(
    onClick = onClick,
    modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(8.dp)
) {
    Icon(Icons.Default.Settings, null)
}

/**
 * Tapping outside the dialog and pressing cancel both call onDismiss. Only the confirm button
 * calls onConfirm.
 */
@Composable
private fun DialogLogout(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        TextButton(onConfirm) {
            Text(text = stringResource(Res.string.action_yes))
        }
    },
    dismissButton = {
        TextButton(onDismiss) {
            Text(text = stringResource(Res.string.action_cancel))
        }
    },
    text = {
        Text(
            text = stringResource(Res.string.text_ask_sign_out),
            style = MaterialTheme.typography.bodyLarge
        )
    }
)
