/*
 * Defines the events that detail screens send to their handlers: comment actions, dialog toggling
 * and opening a link, plus favourite, rating and club membership actions grouped by content type.
 * Because of that grouping, a handler can match only the subtypes that apply to its screen.
 * NewRateEvent carries edits to a rate one field per event, and CommentEvent names comments as
 * created, updated or deleted.
 */
package org.cyvolor.shikiapp.shared.events

import org.cyvolor.shikiapp.shared.models.states.BaseDialogState
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus

sealed interface ContentDetailEvent {
    /**
     * The dialog is nullable, so one event type can both set a dialog and clear it.
     */
    data class ToggleDialog(val dialog: BaseDialogState?) : ContentDetailEvent
    data class CreateComment(val text: String, val isOfftopic: Boolean) : ContentDetailEvent
    data class UpdateComment(val id: Long, val text: String, val isOfftopic: Boolean) : ContentDetailEvent
    data class DeleteComment(val id: Long) : ContentDetailEvent
    data object OpenLink : ContentDetailEvent

    /**
     * ChangeRate is shared by anime and manga. The favourite toggles split because the manga
     * toggle also needs a Kind, while the anime toggle is a plain object.
     */
    sealed interface Media : ContentDetailEvent {
        data object ChangeRate : Media

        sealed interface Anime : Media {
            data object ToggleFavourite : Anime
        }

        sealed interface Manga : Media {
            data class ToggleFavourite(val kind: Kind) : Manga
        }
    }

    sealed interface Character : ContentDetailEvent {
        data object ToggleFavourite : Character
    }

    sealed interface Person : ContentDetailEvent {
        /**
         * The favourite toggle for a person takes one of the four PersonKind values, the same type
         * the person UI model exposes as personKind.
         */
        data class ToggleFavourite(val kind: PersonKind) : Person
    }

    sealed interface Club : ContentDetailEvent {
        data object JoinClub : Club
        data object LeaveClub : Club
    }
}

enum class PersonKind { PERSON, SEYU, MANGAKA, PRODUCER }

/**
 * Each event replaces one field of a NewRate being edited, and the values are taken as given.
 */
sealed interface NewRateEvent {
    data class SetStatus(val status: WatchStatus) : NewRateEvent
    data class SetScore(val score: Int) : NewRateEvent
    data class SetEpisodes(val episodes: Int) : NewRateEvent
    data class SetChapters(val chapters: Int) : NewRateEvent
    data class SetVolumes(val volumes: Int) : NewRateEvent
    data class SetRewatches(val rewatches: Int) : NewRateEvent
    data class SetText(val text: String) : NewRateEvent
}

sealed interface CommentEvent {
    data class Created(val comment: Comment) : CommentEvent
    data class Updated(val comment: Comment) : CommentEvent
    data class Deleted(val id: Long) : CommentEvent
}
