/*
 * Immutable states for the detail and profile screens. Each holds the open dialog and a
 * comment-sending flag through DetailState. Extension properties derive visibility flags from the
 * dialog, so screens test a flag instead of matching on dialog types. Some states add their own
 * fields, such as an index on AnimeState, club membership and an image, or the open conversation.
 */
package org.cyvolor.shikiapp.shared.models.states

interface DetailState {
    val dialogState: BaseDialogState?
    val isSendingComment: Boolean
}

data class AnimeState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false,
    val screenshot: Int = 0
) : DetailState

data class MangaState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false
) : DetailState

data class CharacterState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false
) : DetailState

data class PersonState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false
) : DetailState

data class ClubState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false,
    val isMember: Boolean = false,
    val image: String? = null
) : DetailState

data class ProfileState(
    override val dialogState: BaseDialogState? = null,
    override val isSendingComment: Boolean = false,
    val conversation: Long? = null
) : DetailState

/**
 * Each of these two flags is true only for its exact dialog object.
 */
val DetailState.showCharacters get() = dialogState is BaseDialogState.Media.Characters

val DetailState.showAuthors get() = dialogState is BaseDialogState.Media.Authors

// The grid stays under an image opened from it.
val AnimeState.showScreenshots
    get() = dialogState is BaseDialogState.Anime.Screenshots ||
            (dialogState as? BaseDialogState.Media.Image)?.parentDialog == BaseDialogState.Anime.Screenshots

/**
 * Either sheet dialog shows the sheet, and showFandubbers then picks which list fills it.
 */
val AnimeState.showSheetContent
    get() = dialogState is BaseDialogState.Anime.Fandubbers || dialogState is BaseDialogState.Anime.Fansubbers

val AnimeState.showFandubbers get() = dialogState is BaseDialogState.Anime.Fandubbers

/**
 * True for any Menu entry, so every club menu section shows content the same way.
 */
val ClubState.showContent get() = dialogState is BaseDialogState.Club.Menu

/**
 * Depends only on conversation, not on dialogState, so it can be true while another dialog is
 * open.
 */
val ProfileState.showDialogs get() = conversation != null
