/*
 * Maps the screen width in dp to a window size class behind a small interface, so composables can
 * ask isCompact() without reading the configuration themselves.
 */
package org.cyvolor.shikiapp.shared.utils.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import org.cyvolor.shikiapp.shared.utils.enums.WindowSize

interface IWindowSize {
    val windowSize: WindowSize
    fun isCompact(): Boolean = windowSize == WindowSize.COMPACT
}

// Material window size classes by width: below 600 dp compact, below 840 dp medium.
@Composable
fun rememberWindowSize(): IWindowSize {
    val width = LocalConfiguration.current.screenWidthDp
    // Keyed on the width, so the same object is reused while the width stays the same and a new
    // one is built when it changes.
    return remember(width) {
        object : IWindowSize {
            override val windowSize = when {
                width < 600 -> WindowSize.COMPACT
                width < 840 -> WindowSize.MEDIUM
                else -> WindowSize.EXPANDED
            }
        }
    }
}
