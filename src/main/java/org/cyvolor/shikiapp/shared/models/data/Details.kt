/*
 * Kotlinx-serialization shapes for detail responses about titles, characters, people and clubs.
 * SerialName maps the API's snake_case keys. Nullable properties without defaults decode as null
 * when their key is absent, because the client sets explicitNulls = false.
 */
package org.cyvolor.shikiapp.shared.models.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Carries only the id, the comment topic and the favourite flag of a title.
 */
@Serializable
data class TitleDetails(val id: Long, @SerialName("topic_id") val topicId: Long?, val favoured: Boolean)

/**
 * Both anime and manga default to null, so a work decodes whichever of the two keys is present.
 */
@Serializable
data class Work(val role: String, val anime: BasicContent? = null, val manga: BasicContent? = null)

@Serializable
data class CharacterDetails(
    val id: Long,
    val name: String,
    val russian: String?,
    val japanese: String?,
    val altname: String?,
    val image: Image,
    val url: String,
    @SerialName("description_html") val descriptionHtml: String?,
    val favoured: Boolean,
    @SerialName("topic_id") val topicId: Long?,
    val seyu: List<BasicContent>,
    val works: List<Work>
)

/**
 * jobTitle and kind are required strings, while birth and death dates stay raw nullable strings at
 * this layer.
 */
@Serializable
data class PersonDetails(
    val id: Long,
    val name: String,
    val russian: String?,
    val japanese: String?,
    val image: Image,
    val url: String,
    val website: String?,
    @SerialName("job_title") val jobTitle: String,
    val kind: String,
    @SerialName("birth_on") val birthOn: String?,
    @SerialName("deceased_on") val deceasedOn: String?,
    val favoured: Boolean,
    @SerialName("topic_id") val topicId: Long?,
    @SerialName("groupped_roles") val grouppedRoles: List<List<String>>,
    val works: List<Work>,
    val characters: List<BasicContent>
)

@Serializable
data class ClubDetails(
    val id: Long,
    val name: String,
    val image: Image,
    @SerialName("description_html") val descriptionHtml: String?,
    @SerialName("topic_id") val topicId: Long?,
    @SerialName("is_member") val isMember: Boolean
)
