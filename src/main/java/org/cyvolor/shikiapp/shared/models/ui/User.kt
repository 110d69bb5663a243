/*
 * UI model for a user profile, with comments and history as separate paged Flows and clubs as a
 * plain list.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent

data class User(
    val id: Long,
    val nickname: String,
    val avatar: String,
    val comments: Flow<PagingData<Comment>>,
    val clubs: List<BasicContent>,
    val history: Flow<PagingData<History>>
)
