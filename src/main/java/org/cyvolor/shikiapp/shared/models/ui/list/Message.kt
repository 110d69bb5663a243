/*
 * A mail message whose read and isDeleting are async states, so pending server changes can show
 * per message.
 */
package org.cyvolor.shikiapp.shared.models.ui.list

import org.cyvolor.shikiapp.shared.models.ui.UserBrief
import org.cyvolor.shikiapp.shared.network.response.AsyncData

data class Message(
    val id: Long,
    val from: UserBrief,
    val createdAt: String,
    val body: String,
    val linked: Content?,
    val read: AsyncData<Boolean>,
    val isDeleting: AsyncData<Boolean>
)
