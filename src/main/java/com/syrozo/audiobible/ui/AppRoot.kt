/*
 * Builds the app's two-screen navigation, library and player, and gives each screen its view model
 * and repositories from the application's shared container. Both view models are created once
 * above the NavHost, so each destination reuses the same instances across navigation, and both
 * screens work on the same catalog and playback repositories.
 */
package com.syrozo.audiobible.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.syrozo.audiobible.BibleApplication
import com.syrozo.audiobible.ui.library.LibraryScreen
import com.syrozo.audiobible.ui.library.LibraryViewModel
import com.syrozo.audiobible.ui.player.PlayerScreen
import com.syrozo.audiobible.ui.player.PlayerViewModel

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Expects the application class to be BibleApplication; the cast throws if it is any other
    // class.
    val application = context.applicationContext as BibleApplication
    val container = application.container
    val navController = rememberNavController()
    // Called outside the NavHost, so the view model is stored in the enclosing ViewModelStoreOwner
    // rather than in a back-stack entry. The factory runs only on first creation, and later
    // recompositions get the stored instance back.
    val libraryViewModel: LibraryViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                LibraryViewModel(
                    catalogRepository = container.catalogRepository,
                    playbackRepository = container.playbackRepository,
                )
            }
        },
    )
    val playerViewModel: PlayerViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                PlayerViewModel(
                    catalogRepository = container.catalogRepository,
                    playbackRepository = container.playbackRepository,
                )
            }
        },
    )

    NavHost(
        navController = navController,
        startDestination = "library",
    ) {
        composable("library") {
            LibraryScreen(
                viewModel = libraryViewModel,
                settingsRepository = container.settingsRepository,
                playbackRepository = container.playbackRepository,
                onOpenPlayer = {
                    navController.navigate("player") {
                        // Keeps a single player entry on top of the stack if this callback fires
                        // again while the player is already showing.
                        launchSingleTop = true
                    }
                },
            )
        }
        // The player's back callback pops this entry, which returns to the library start
        // destination beneath it.
        composable("player") {
            PlayerScreen(
                viewModel = playerViewModel,
                playbackRepository = container.playbackRepository,
                onBack = {
                    navController.popBackStack()
                },
            )
        }
    }
}
