/*
 * Builds the app shell: a navigation host keyed by typed Screen routes, a bottom bar with two
 * tabs, and the locale and bar-visibility values that screens read through composition locals.
 * Screens never get the NavController. They receive onNavigate, which applies the tab rules, and a
 * back callback bound to navigateUp. The current back-stack entry is observed as state and decides
 * both whether the bar shows and which tab is selected, so every navigation recomposes the bar.
 */
package org.cyvolor.shikiapp.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.screens.AnimeScreen
import org.cyvolor.shikiapp.shared.screens.CharacterScreen
import org.cyvolor.shikiapp.shared.screens.ClubScreen
import org.cyvolor.shikiapp.shared.screens.MangaScreen
import org.cyvolor.shikiapp.shared.screens.PersonScreen
import org.cyvolor.shikiapp.shared.screens.ProfileScreen
import org.cyvolor.shikiapp.shared.screens.UserRates
import org.cyvolor.shikiapp.shared.utils.AppLocale
import org.cyvolor.shikiapp.shared.utils.navigation.BarVisibility
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.navigation.localBarVisibility
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.label_lists
import shikiapp.composeapp.generated.resources.label_profile

@Composable
fun App() {
    // remember keeps one BarVisibility across recompositions. Screens reach it through
    // localBarVisibility, and the bottom bar reads its isVisible each time it recomposes.
    val bar = remember { BarVisibility() }
    val navController = rememberNavController()
    val entry by navController.currentBackStackEntryAsState()
    // Each Triple pairs a route with its icon and label resource, and the list order is the order
    // of the bar items.
    val tabs = listOf(
        Triple(Screen.Profile, Icons.Default.Person, Res.string.label_profile),
        Triple(Screen.UserRates, Icons.AutoMirrored.Filled.List, Res.string.label_lists)
    )
    // The tabs go back to the start instead of stacking up.
    val onNavigate: (Screen) -> Unit = { screen ->
        navController.navigate(screen) {
            // Only tab routes get these options, so any other screen is pushed as a plain new
            // entry. popUpTo(Screen.Profile) clears everything above the start destination, and
            // launchSingleTop stops a second copy of the same tab. Example: Profile, then Anime,
            // then the Lists tab leaves the stack as Profile, UserRates.
            if (tabs.any { it.first == screen }) {
                popUpTo(Screen.Profile)
                launchSingleTop = true
            }
        }
    }
    // preferences.language is backed by Compose state inside Preferences, so setting it recomposes
    // from this point down.
    CompositionLocalProvider(AppLocale.provides(preferences.language), localBarVisibility provides bar) {
        // A new language re-resolves every string below.
        key(preferences.language) {
            MaterialTheme {
                Scaffold(
                    bottomBar = {
                        if (bar.isVisible && tabs.any { entry?.destination?.hasRoute(it.first::class) == true }) NavigationBar {
                            // The enclosing condition shows the bar only while a tab route is
                            // current and bar.isVisible is true. Before the graph has an entry,
                            // entry is null and the bar stays hidden. hasRoute matches by route
                            // class, and the selected item is found the same way.
                            tabs.forEach { (screen, icon, label) ->
                                NavigationBarItem(
                                    selected = entry?.destination?.hasRoute(screen::class) == true,
                                    onClick = { onNavigate(screen) },
                                    icon = { Icon(icon, null) },
                                    label = { Text(stringResource(label)) }
                                )
                            }
                        }
                    }
                ) { padding ->
                    NavHost(navController, startDestination = Screen.Profile, modifier = Modifier.padding(padding)) {
                        // Every screen gets the same onNavigate, so the tab rules above apply
                        // wherever navigation starts.
                        composable<Screen.Profile> { ProfileScreen(onNavigate) }
                        composable<Screen.UserRates> { UserRates(onNavigate, navController::navigateUp) }
                        // Screen.User renders the same UserRates composable as the Lists tab.
                        // Screen.User is not a tab route, so the bottom bar is hidden there and
                        // onNavigate pushes it as an ordinary entry.
                        composable<Screen.User> { UserRates(onNavigate, navController::navigateUp) }
                        // Detail screens take navigateUp as their back action, which pops one
                        // entry.
                        composable<Screen.Anime> { AnimeScreen(onNavigate, back = navController::navigateUp) }
                        composable<Screen.Manga> { MangaScreen(onNavigate, back = navController::navigateUp) }
                        composable<Screen.Character> { CharacterScreen(onNavigate, back = navController::navigateUp) }
                        composable<Screen.Person> { PersonScreen(onNavigate, back = navController::navigateUp) }
                        composable<Screen.Club> { ClubScreen(onNavigate, onBack = navController::navigateUp) }
                    }
                }
            }
        }
    }
}
