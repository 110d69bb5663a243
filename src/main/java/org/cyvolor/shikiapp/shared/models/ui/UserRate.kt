/*
 * UI model for one entry in a user's rate list. Timestamps are parsed into OffsetDateTime, while
 * episode and chapter totals are kept as display strings next to the raw counters.
 */
package org.cyvolor.shikiapp.shared.models.ui

import java.time.OffsetDateTime
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.jetbrains.compose.resources.StringResource

/**
 * fullChapters defaults to an empty string, so anime entries can leave it out.
 */
data class UserRate(
    val chapters: Int,
    val contentId: String,
    val createdAt: OffsetDateTime,
    val episodes: Int,
    val targetId: Int,
    val targetType: String,
    val fullEpisodes: String,
    val id: Long,
    val kind: Kind,
    val kindString: StringResource,
    val poster: String,
    val rewatches: Int,
    val score: Int,
    val scoreString: String,
    val status: String,
    val text: String?,
    val title: String,
    val updatedAt: OffsetDateTime,
    val volumes: Int,
    val fullChapters: String = ""
)
