/*
 * UI model for a manga detail screen, built the same way as the anime one. Kind appears three
 * times: as the enum value in kindEnum and as two string resources, kindString and kindTitle.
 * Counts such as chapters and volumes are already strings.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.jetbrains.compose.resources.StringResource

/**
 * userRate and favoured are AsyncData wrappers, and stats holds two nullable Statistics.
 * franchiseList groups franchise entries by RelationKind, while chronology and similar are plain
 * lists.
 */
data class Manga(
    val airedOn: String,
    val chapters: String,
    val charactersAll: List<BasicContent>,
    val charactersMain: List<BasicContent>,
    val chronology: List<Content>,
    val comments: Flow<PagingData<Comment>>,
    val description: AnnotatedString,
    val favoured: AsyncData<Boolean>,
    val franchise: String,
    val franchiseList: Map<RelationKind, List<Franchise>>,
    val genres: List<String>?,
    val id: String,
    val isOngoing: Boolean,
    val kindEnum: Kind,
    val kindString: StringResource,
    val kindTitle: StringResource,
    val licenseNameRu: String,
    val licensors: List<String>,
    val links: List<ExternalLink>,
    val personAll: List<Content>,
    val personMain: List<Content>,
    val poster: String,
    val publisher: Publisher?,
    val related: List<Related>,
    val releasedOn: String,
    val score: String,
    val similar: List<Content>,
    val stats: Pair<Statistics?, Statistics?>,
    val status: StringResource,
    val title: String,
    val userRate: AsyncData<UserRate?>,
    val url: String,
    val volumes: String
)
