/*
 * Lists every dialog or sheet a detail or profile screen can show as one sealed hierarchy, so a
 * screen state holding a single value shows at most one at a time. Shared dialogs sit at the top
 * level, media ones under Media, and anime, club and user ones under their own branches. Club.Menu
 * entries also carry a title, a layout type and a function that maps an item id string to the
 * Screen to open.
 */
package org.cyvolor.shikiapp.shared.models.states

import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.jetbrains.compose.resources.StringResource
import shikiapp.composeapp.generated.resources.*

sealed interface BaseDialogState {
    data object Comments : BaseDialogState
    data object Poster : BaseDialogState
    data object Sheet : BaseDialogState

    sealed interface Media : BaseDialogState {
        data object Related : Media
        data object Characters : Media
        data object Authors : Media
        data object Similar : Media
        data object Stats : Media
        data object Links : Media
        data object Rate : Media
        /**
         * parentDialog records the dialog the image was opened from. AnimeState.showScreenshots
         * reads it to keep the screenshot grid shown.
         */
        data class Image(val index: Int, val parentDialog: BaseDialogState? = null) : Media
    }

    sealed interface Anime : BaseDialogState {
        data object Screenshots : Anime
        data object Video : Anime
        data object Fandubbers : Anime
        data object Fansubbers : Anime
    }

    sealed interface Club : BaseDialogState {
        // IMAGES opens images in place, so its route is never used.
        enum class Menu(val title: StringResource, val viewType: ContentViewType, val navigateTo: (String) -> Screen) : Club {
            /**
             * Member ids are parsed with toLong, which throws on non-numeric text. The other
             * entries pass the string straight to a Screen constructor.
             */
            MEMBERS(Res.string.club_members, ContentViewType.LIST, { Screen.User(it.toLong()) }),
            ANIMES(Res.string.club_animes, ContentViewType.GRID, Screen::Anime),
            MANGAS(Res.string.club_mangas, ContentViewType.GRID, Screen::Manga),
            CHARACTERS(Res.string.club_characters, ContentViewType.GRID, Screen::Character),
            CLUBS(Res.string.club_clubs, ContentViewType.LIST, Screen::Club),
            /**
             * error(it) throws IllegalStateException with the id as its message if this route is
             * ever invoked.
             */
            IMAGES(Res.string.club_images, ContentViewType.IMAGES, { error(it) });

            // CLUBS is opened from the sheet.
            companion object {
                /**
                 * Subtracting keeps declaration order: MEMBERS, ANIMES, MANGAS, CHARACTERS,
                 * IMAGES.
                 */
                val items = entries - CLUBS
            }
        }

        data class Image(val image: String) : Club
    }

    sealed interface User : BaseDialogState {
        data object Settings : User
        data object Logout : User
        data object Mail : User
        data object Clubs : User
        data object History : User
    }
}

enum class ContentViewType { LIST, GRID, IMAGES }
