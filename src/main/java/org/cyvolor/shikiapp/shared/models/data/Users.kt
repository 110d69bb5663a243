/*
 * Serialized shapes for auth tokens, users, rates, messages and comments, plus the request bodies
 * used to create or change rates and comments.
 */
package org.cyvolor.shikiapp.shared.models.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preferences stores the same two fields under its own keys and rebuilds a Token from them.
 */
@Serializable
data class Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String
)

@Serializable
data class UserBasic(val id: Long, val nickname: String, val avatar: String)

/**
 * The counters default to 0 and text and target default to null, so responses that omit them still
 * decode.
 */
@Serializable
data class Rate(
    val id: Long,
    @SerialName("user_id") val userId: Long,
    @SerialName("target_id") val targetId: Long,
    @SerialName("target_type") val targetType: String,
    val status: String,
    val score: Int = 0,
    val episodes: Int = 0,
    val chapters: Int = 0,
    val volumes: Int = 0,
    val rewatches: Int = 0,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    val target: BasicContent? = null
)

/**
 * Every field is nullable and defaults to null. With explicitNulls = false in the client, null
 * fields are left out of the JSON, so RateRequest(score = 8) encodes as {"score":8}. An update can
 * therefore carry only the fields it changes.
 */
@Serializable
data class RateRequest(
    @SerialName("target_id") val targetId: Long? = null,
    @SerialName("target_type") val targetType: String? = null,
    val status: String? = null,
    val score: Int? = null,
    val episodes: Int? = null,
    val chapters: Int? = null,
    val volumes: Int? = null,
    val rewatches: Int? = null,
    val text: String? = null
)

/**
 * linked defaults to null, so messages without attached content decode.
 */
@Serializable
data class Message(
    val id: Long,
    val kind: String,
    val read: Boolean,
    @SerialName("html_body") val htmlBody: String,
    @SerialName("created_at") val createdAt: String,
    val from: UserBasic,
    val to: UserBasic,
    val linked: BasicContent? = null
)

@Serializable
data class Dialog(@SerialName("target_user") val targetUser: UserBasic, val message: Message)

/**
 * isOfftopic defaults to false when the key is absent.
 */
@Serializable
data class Comment(
    val id: Long,
    val user: UserBasic,
    @SerialName("html_body") val htmlBody: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_offtopic") val isOfftopic: Boolean = false,
    @SerialName("commentable_id") val commentableId: Long,
    @SerialName("commentable_type") val commentableType: String
)

/**
 * The commentable id and type default to null and are then left out of the body, so a request may
 * carry only the body text and the offtopic flag.
 */
@Serializable
data class CommentRequest(
    val body: String,
    @SerialName("is_offtopic") val isOfftopic: Boolean,
    @SerialName("commentable_id") val commentableId: Long? = null,
    @SerialName("commentable_type") val commentableType: String? = null
)
