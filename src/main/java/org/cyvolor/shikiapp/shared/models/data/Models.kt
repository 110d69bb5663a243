/*
 * Serialized shapes shared across responses: list entries, images, franchise graphs and history
 * entries.
 */
package org.cyvolor.shikiapp.shared.models.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both aliases name the same class, so anime and manga lists decode into one type.
 */
typealias AnimeBasic = BasicContent
typealias MangaBasic = BasicContent

/**
 * The counters default to 0, so entries that omit them still decode, for example a manga without
 * episode fields.
 */
@Serializable
data class BasicContent(
    val id: Long,
    val name: String,
    val russian: String?,
    val image: Image,
    val kind: String?,
    val score: Double?,
    val status: String?,
    @SerialName("aired_on") val airedOn: String?,
    val episodes: Int = 0,
    @SerialName("episodes_aired") val episodesAired: Int = 0,
    val chapters: Int = 0,
    val volumes: Int = 0
)

@Serializable
data class Image(val original: String)

/**
 * A franchise is a graph of nodes joined by links given as sourceId and targetId, and currentId is
 * a separate id field.
 */
@Serializable
data class Franchise(
    val links: List<FranchiseLink>,
    val nodes: List<FranchiseNode>,
    @SerialName("current_id") val currentId: Long
)

@Serializable
data class FranchiseLink(
    @SerialName("source_id") val sourceId: Long,
    @SerialName("target_id") val targetId: Long,
    val relation: String?
)

@Serializable
data class FranchiseNode(
    val id: Long,
    val name: String?,
    @SerialName("image_url") val imageUrl: String?,
    val url: String?,
    val year: Int?,
    val kind: String?
)

/**
 * target is nullable, so an entry decodes even without attached content.
 */
@Serializable
data class History(
    val id: Long,
    val description: String?,
    @SerialName("created_at") val createdAt: String,
    val target: BasicContent?
)
