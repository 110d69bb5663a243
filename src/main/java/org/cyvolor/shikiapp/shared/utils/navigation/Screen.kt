/*
 * Serializable navigation routes, each screen carrying its id, plus shared bar visibility.
 * BarVisibility holds one snapshot state flag that only show and hide change, so composables
 * reading isVisible recompose when it flips. localBarVisibility supplies a default instance when
 * no provider is set.
 */
package org.cyvolor.shikiapp.shared.utils.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.Serializable

@Serializable
sealed interface Screen {
    @Serializable
    data object Profile : Screen

    @Serializable
    data object UserRates : Screen

    @Serializable
    data class User(val userId: Long) : Screen

    @Serializable
    data class Anime(val id: String) : Screen

    @Serializable
    data class Manga(val id: String) : Screen

    @Serializable
    data class Character(val id: String) : Screen

    @Serializable
    data class Person(val id: Long) : Screen

    @Serializable
    data class Club(val id: String) : Screen
}

class BarVisibility {
    var isVisible by mutableStateOf(true)
        private set

    fun show() {
        isVisible = true
    }

    fun hide() {
        isVisible = false
    }
}

val localBarVisibility = staticCompositionLocalOf { BarVisibility() }
