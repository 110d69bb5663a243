/*
 * Draft values for a new or edited rate; a fresh draft starts as PLANNED with zero counters and
 * empty text.
 */
package org.cyvolor.shikiapp.shared.models.ui

import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus

data class NewRate(
    val status: WatchStatus = WatchStatus.PLANNED,
    val score: Int = 0,
    val episodes: Int = 0,
    val chapters: Int = 0,
    val volumes: Int = 0,
    val rewatches: Int = 0,
    val text: String = ""
)
