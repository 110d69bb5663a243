/*
 * UI model for a person screen. personKind is one of four values, related works come both flat and
 * grouped by LinkedType, and birthday and deathday are optional ResourceText.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.events.PersonKind
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType

/**
 * grouppedRoles keeps the nested lists as they arrive in the person details response.
 */
data class Person(
    val url: String,
    val website: String?,
    val comments: Flow<PagingData<Comment>>,
    val favoured: AsyncData<Boolean>,
    val jobTitle: String,
    val personKind: PersonKind,
    val image: String,
    val russian: String?,
    val english: String?,
    val japanese: String?,
    val birthday: ResourceText?,
    val deathday: ResourceText?,
    val grouppedRoles: List<List<String>>,
    val relatedList: List<Related>,
    val relatedMap: Map<LinkedType, List<Related>>,
    val characters: List<BasicContent>
)
