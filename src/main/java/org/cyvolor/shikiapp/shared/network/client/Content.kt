/*
 * Fetches and changes content. Title pages come through GraphQL queries, while details, franchise,
 * similar titles, characters, people, favourites, comments and clubs use REST paths on httpClient.
 * Paths are relative, and each response body is decoded into the declared return type. page and
 * json are request helpers shared with the other client files.
 */
package org.cyvolor.shikiapp.shared.network.client

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import org.cyvolor.shikiapp.generated.shikiapp.AnimeExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.AnimeMainQuery
import org.cyvolor.shikiapp.generated.shikiapp.MangaExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.MangaMainQuery
import org.cyvolor.shikiapp.shared.di.apolloClient
import org.cyvolor.shikiapp.shared.di.httpClient
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.data.CharacterDetails
import org.cyvolor.shikiapp.shared.models.data.ClubDetails
import org.cyvolor.shikiapp.shared.models.data.Comment
import org.cyvolor.shikiapp.shared.models.data.CommentRequest
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.data.PersonDetails
import org.cyvolor.shikiapp.shared.models.data.TitleDetails
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType

/**
 * dataOrThrow throws when the response carries no data, and the !! throws when the query finds no
 * anime for the id; the manga queries below behave the same way.
 */
suspend fun animeMain(id: String) = apolloClient.query(AnimeMainQuery(id)).execute().dataOrThrow().anime!!

suspend fun animeExtra(id: String) = apolloClient.query(AnimeExtraQuery(id)).execute().dataOrThrow().anime!!

suspend fun mangaMain(id: String) = apolloClient.query(MangaMainQuery(id)).execute().dataOrThrow().manga!!

suspend fun mangaExtra(id: String) = apolloClient.query(MangaExtraQuery(id)).execute().dataOrThrow().manga!!

/**
 * Any type other than ANIME maps to the mangas path.
 */
private val LinkedType.path get() = if (this == LinkedType.ANIME) ApiRoutes.ANIMES else ApiRoutes.MANGAS

suspend fun details(type: LinkedType, id: String): TitleDetails = httpClient.get("${type.path}/$id").body()

suspend fun franchise(type: LinkedType, id: String): Franchise = httpClient.get("${type.path}/$id/franchise").body()

suspend fun similar(type: LinkedType, id: String): List<BasicContent> = httpClient.get("${type.path}/$id/similar").body()

suspend fun character(id: String): CharacterDetails = httpClient.get("${ApiRoutes.CHARACTERS}/$id").body()

suspend fun person(id: Long): PersonDetails = httpClient.get("${ApiRoutes.PEOPLE}/$id").body()

// type: Anime, Manga, Ranobe, Character, Person; kind (people): person, seyu, mangaka, producer
suspend fun setFavourite(type: String, id: String, on: Boolean, kind: String? = null) {
    // A null kind is dropped. Example: ("Person", "5", kind "seyu") gives favorites/Person/5/seyu,
    // and ("Anime", "1") gives favorites/Anime/1.
    val path = listOfNotNull(ApiRoutes.FAVORITES, type, id, kind).joinToString("/")
    // true adds with POST and false removes with DELETE on the same path; the response body is
    // ignored.
    if (on) httpClient.post(path) else httpClient.delete(path)
}

/**
 * Adds the page and limit query parameters; comments, clubContent, history and messages page
 * through it.
 */
internal fun HttpRequestBuilder.page(page: Int, limit: Int) {
    parameter("page", page)
    parameter("limit", limit)
}

/**
 * reified keeps T at the call site, so the body is serialized with its real type after the JSON
 * content type is set.
 */
internal inline fun <reified T> HttpRequestBuilder.json(body: T) {
    contentType(ContentType.Application.Json)
    setBody(body)
}

// type: Topic (the topic of a title, character, person or club) or User (a profile's wall)
suspend fun comments(type: String, id: Long, page: Int, limit: Int = ApiRoutes.LIMIT): List<Comment> =
    httpClient.get(ApiRoutes.COMMENTS) {
        parameter("commentable_type", type)
        parameter("commentable_id", id)
        page(page, limit)
    }.body()

/**
 * The new comment is attached to the target given by type and id.
 */
suspend fun createComment(type: String, id: Long, text: String, isOfftopic: Boolean): Comment =
    httpClient.post(ApiRoutes.COMMENTS) { json(CommentRequest(text, isOfftopic, id, type)) }.body()

suspend fun updateComment(id: Long, text: String, isOfftopic: Boolean): Comment =
    httpClient.patch("${ApiRoutes.COMMENTS}/$id") { json(CommentRequest(text, isOfftopic)) }.body()

suspend fun deleteComment(id: Long) {
    httpClient.delete("${ApiRoutes.COMMENTS}/$id")
}

suspend fun club(id: String): ClubDetails = httpClient.get("${ApiRoutes.CLUBS}/$id").body()

// menu: members, animes, mangas, ranobe, characters, clubs, images
suspend fun clubContent(id: String, menu: String, page: Int, limit: Int = ApiRoutes.LIMIT): List<BasicContent> =
    httpClient.get("${ApiRoutes.CLUBS}/$id/$menu") { page(page, limit) }.body()

suspend fun joinClub(id: String) {
    // Joining and leaving are POSTs to sub-paths of the club, and their bodies are ignored.
    httpClient.post("${ApiRoutes.CLUBS}/$id/join")
}

suspend fun leaveClub(id: String) {
    httpClient.post("${ApiRoutes.CLUBS}/$id/leave")
}
