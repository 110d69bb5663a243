/*
 * Turns Scaffold padding into content padding with a margin on every side.
 */
package org.cyvolor.shikiapp.shared.utils.extensions

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Scaffold's inner padding plus the content's own margin.
fun PaddingValues.toContent() = plus(8.dp)

fun PaddingValues.toContentLarge() = plus(16.dp)

/**
 * Start and end become just the margin. Top 64 dp with 8 dp gives 72 dp.
 */
private fun PaddingValues.plus(margin: Dp) =
    PaddingValues(margin, calculateTopPadding() + margin, margin, calculateBottomPadding() + margin)
