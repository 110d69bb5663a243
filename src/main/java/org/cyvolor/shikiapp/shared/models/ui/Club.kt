/*
 * UI model for a club screen, with the description already split into CommentContent parts and
 * comments as a paged Flow.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.utils.ui.CommentContent

data class Club(
    val name: String,
    val image: String?,
    val description: List<CommentContent>,
    val comments: Flow<PagingData<Comment>>
)
