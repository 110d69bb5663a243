/*
 * Wraps the REST calls about users: profile lookups, clubs and paged history, rates with create,
 * update, delete and increment, and mail messages and dialogs. Each call builds a path under
 * users, user_rates, messages or dialogs and decodes the body into its return type. Paging goes
 * through page from Content.kt.
 */
package org.cyvolor.shikiapp.shared.network.client

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import org.cyvolor.shikiapp.shared.di.httpClient
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.data.Dialog
import org.cyvolor.shikiapp.shared.models.data.History
import org.cyvolor.shikiapp.shared.models.data.Message
import org.cyvolor.shikiapp.shared.models.data.Rate
import org.cyvolor.shikiapp.shared.models.data.RateRequest
import org.cyvolor.shikiapp.shared.models.data.UserBasic

/**
 * Returns the user the current token belongs to; both view models call it to learn their own id.
 */
suspend fun whoami(): UserBasic = httpClient.get(ApiRoutes.WHOAMI).body()

suspend fun user(id: Long): UserBasic = httpClient.get("${ApiRoutes.USERS}/$id").body()

suspend fun userClubs(id: Long): List<BasicContent> = httpClient.get("${ApiRoutes.USERS}/$id/clubs").body()

suspend fun history(userId: Long, page: Int, limit: Int = ApiRoutes.LIMIT): List<History> =
    httpClient.get("${ApiRoutes.USERS}/$userId/history") { page(page, limit) }.body()

// type: Anime or Manga (ranobe included); NoAccessException for a closed profile
suspend fun userRates(userId: Long, type: String): List<Rate> =
    httpClient.get("${ApiRoutes.USERS}/$userId/rates") { parameter("type", type) }.body()

suspend fun rate(id: Long): Rate = httpClient.get("${ApiRoutes.USER_RATES}/$id").body()

suspend fun createRate(rate: RateRequest): Rate = httpClient.post(ApiRoutes.USER_RATES) { json(rate) }.body()

suspend fun updateRate(id: Long, rate: RateRequest): Rate = httpClient.patch("${ApiRoutes.USER_RATES}/$id") { json(rate) }.body()

suspend fun deleteRate(id: Long) {
    httpClient.delete("${ApiRoutes.USER_RATES}/$id")
}

/**
 * Returns the rate as the server sends it back after the increment, which UserRateViewModel puts
 * in place of the old one.
 */
suspend fun increment(id: Long): Rate = httpClient.post("${ApiRoutes.USER_RATES}/$id/increment").body()

// type: news, notifications or private
suspend fun messages(type: String, page: Int, limit: Int = ApiRoutes.LIMIT): List<Message> =
    httpClient.get(ApiRoutes.MESSAGES) {
        parameter("type", type)
        page(page, limit)
    }.body()

/**
 * The single id goes in ids, and the read flag is sent as 1 or 0.
 */
suspend fun markRead(id: Long, read: Boolean) {
    httpClient.post("${ApiRoutes.MESSAGES}/mark_read") {
        parameter("ids", id)
        parameter("is_read", if (read) 1 else 0)
    }
}

suspend fun deleteMessage(id: Long) {
    httpClient.delete("${ApiRoutes.MESSAGES}/$id")
}

suspend fun dialogs(): List<Dialog> = httpClient.get(ApiRoutes.DIALOGS).body()

/**
 * Returns the messages exchanged with the given user.
 */
suspend fun dialog(userId: Long): List<Message> = httpClient.get("${ApiRoutes.DIALOGS}/$userId").body()
