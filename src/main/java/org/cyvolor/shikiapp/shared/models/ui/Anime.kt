/*
 * UI model for an anime detail screen, with values already in display form: strings, string
 * resources and AnnotatedString. Comments come as a paged Flow for the screen to collect. The
 * favourite flag and the user rate are wrapped in AsyncData rather than held as plain values.
 */
package org.cyvolor.shikiapp.shared.models.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.cyvolor.shikiapp.shared.utils.enums.VideoKind
import org.jetbrains.compose.resources.StringResource

/**
 * Several values come in pairs: charactersMain and charactersAll, personMain and personAll, and
 * the two Statistics in stats, either of which may be null. videoGrouped keys videos by VideoKind,
 * and franchiseList groups franchise entries by RelationKind.
 */
data class Anime(
    val airedOn: String,
    val charactersAll: List<BasicContent>,
    val charactersMain: List<BasicContent>,
    val chronology: List<Content>,
    val comments: Flow<PagingData<Comment>>,
    val description: AnnotatedString,
    val duration: ResourceText?,
    val episodes: String,
    val fandubbers: List<String>,
    val fansubbers: List<String>,
    val favoured: AsyncData<Boolean>,
    val franchise: String,
    val franchiseList: Map<RelationKind, List<Franchise>>,
    val genres: List<String>?,
    val id: String,
    val kind: StringResource,
    val licenseName: String,
    val licensors: List<String>,
    val links: List<ExternalLink>,
    val nextEpisodeAt: String?,
    val origin: StringResource,
    val personAll: List<Content>,
    val personMain: List<Content>,
    val poster: String,
    val rating: StringResource,
    val related: List<Related>,
    val releasedOn: String,
    val score: String,
    val screenshots: List<String>,
    val similar: List<Content>,
    val stats: Pair<Statistics?, Statistics?>,
    val status: StringResource,
    val studio: Studio?,
    val title: String,
    val userRate: AsyncData<UserRate?>,
    val url: String,
    val video: List<Video>,
    val videoGrouped: Map<VideoKind, List<Video>>
)
