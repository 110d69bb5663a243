/*
 * UI model for a character detail screen. Related works come both as a flat list and grouped by
 * LinkedType, and comments come as a paged Flow.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType

data class Character(
    val url: String,
    val comments: Flow<PagingData<Comment>>,
    val favoured: AsyncData<Boolean>,
    val poster: String,
    val russian: String?,
    val japanese: String?,
    val altName: String?,
    val description: AnnotatedString,
    val relatedList: List<Related>,
    val relatedMap: Map<LinkedType, List<Related>>,
    val seyu: List<BasicContent>
)
