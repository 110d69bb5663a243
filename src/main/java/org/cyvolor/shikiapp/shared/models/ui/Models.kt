/*
 * Small UI value types shared by the detail, profile and comment screens, with ids held as strings
 * and texts ready to display.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.compose.ui.text.AnnotatedString
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent

/**
 * A video's id is its url, so two videos with the same url share an id.
 */
data class Video(val url: String, val imageUrl: String, val kind: String, val name: String?) {
    val id get() = url
}

/**
 * scores maps a ResourceText label to an already formatted value.
 */
data class Statistics(val count: Int, val scores: Map<out ResourceText, String>)

data class Studio(val id: String, val name: String, val imageUrl: String)

data class Publisher(val id: String, val name: String)

data class ExternalLink(val title: String, val url: String)

data class Related(
    val id: String,
    val title: String,
    val poster: String,
    val kind: Kind,
    val season: ResourceText,
    val score: String,
    val status: Status,
    val relationText: String,
    val type: LinkedType
)

data class Franchise(
    val id: String,
    val title: String,
    val poster: String,
    val year: ResourceText,
    val kind: Kind,
    val type: LinkedType,
    val relationType: RelationKind
)

data class History(
    val id: String,
    val title: String,
    val image: String,
    val targetId: String?,
    val description: AnnotatedString,
    val date: String,
    val kind: Kind
)

data class UserBrief(val id: Long, val nickname: String, val avatar: String)

/**
 * canEdit is part of the model, so a comment row does not need to work out permissions itself.
 */
data class Comment(
    val id: Long,
    val user: UserBrief,
    val createdAt: String,
    val body: List<CommentContent>,
    val isOfftopic: Boolean,
    val canEdit: Boolean
)
