/*
 * Builds the screen-level Anime model from two query results (main and extra) plus franchise,
 * similar titles, a comment paging flow and the favourite flag. The video list is computed first,
 * then shared by the preview field and the grouped field. Raw enum strings from the queries are
 * matched case-insensitively against local enum entries, and the first entry is used whenever
 * nothing matches, including null. The favourite flag and the user rate are wrapped as
 * AsyncData.Success, so the screen treats them as already loaded.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers.dark

import androidx.paging.PagingData
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.generated.darkshiki.AnimeExtraQuery
import org.cyvolor.shikiapp.generated.darkshiki.fragment.CharacterRole
import org.cyvolor.shikiapp.generated.darkshiki.fragment.PersonRole
import org.cyvolor.shikiapp.generated.darkshiki.fragment.RelatedFragment
import org.cyvolor.shikiapp.generated.shikiapp.AnimeMainQuery
import org.cyvolor.shikiapp.generated.shikiapp.fragment.Link
import org.cyvolor.shikiapp.shared.models.data.AnimeBasic
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.ui.Anime
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.models.ui.Statistics
import org.cyvolor.shikiapp.shared.models.ui.Studio
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.ui.Video
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.models.ui.mappers.mapper
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.EXTERNAL_LINK_KINDS
import org.cyvolor.shikiapp.shared.utils.ROLES_RUSSIAN
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.Origin
import org.cyvolor.shikiapp.shared.utils.enums.Rating
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.enums.VideoKind
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.convertDate
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.convertScore
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.getFullEpisodes
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.getNextEpisode
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.getSeason
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.getWatchStatus
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_minutes_short
import shikiapp.composeapp.generated.resources.text_unknown

/**
 * Holds no state, so calls to create are independent of each other.
 */
object AnimeMapper {

    /**
     * main supplies the core fields. extra supplies characters, persons, chronology, related
     * titles and both statistics lists. franchise, similar and comments are mapped or passed
     * through as given.
     */
    fun create(
        main: AnimeMainQuery.Data.Anime,
        extra: AnimeExtraQuery.Data.Anime,
        franchise: Franchise,
        similar: List<AnimeBasic>,
        comments: Flow<PagingData<Comment>>,
        favoured: Boolean
    ): Anime {

        // distinctBy keeps the first video for each URL before sorting. sortedBy is stable, so
        // videos of the same kind stay in query order. The later take(3) therefore returns the
        // first three videos by kind order.
        val videos = main.videos.distinctBy { it.url }.sortedBy(AnimeMainQuery.Data.Anime.Video::kind).map {
            Video(
                url = it.url,
                imageUrl = "https:${it.imageUrl}",
                kind = it.kind.rawValue,
                name = it.name
            )
        }

        return Anime(
            airedOn = main.airedOn?.date.convertDate(false),
            charactersAll = extra.characterRoles.orEmpty().map(CharacterRole::toBasicContent),
            charactersMain = extra.characterRoles.orEmpty()
                .filter {
                    // Characters whose English roles include the literal "Main" are main
                    // characters; every character, main or not, still goes into the full list
                    // above.
                    it.rolesEn.contains("Main")
                }
                .map(CharacterRole::toBasicContent),
            chronology = extra.chronology.orEmpty().map {
                // The title falls back to name when russian is null or empty. Kind and status fall
                // back to their first enum entry when the raw value is missing or unknown.
                Content(
                    id = it.id,
                    title = it.russian.takeIf { name -> name?.isNotEmpty() == true } ?: it.name,
                    poster = it.poster?.mainUrl.orEmpty(),
                    kind = (Kind.entries.find { kind -> kind.name.equals(it.kind?.rawValue, true) }
                        ?: Kind.entries.first()),
                    season = it.airedOn?.date.getSeason(it.kind?.rawValue),
                    score = it.score?.let { score -> score.convertScore() },
                    status = it.status?.rawValue.let { status ->
                        Status.entries.find { type -> type.name.equals(status, true) }
                            ?: Status.entries.first()
                    }
                )
            },
            comments = comments,
            description = main.descriptionHtml.fromHtml(),
            duration = main.duration?.takeIf { it != 0 }
                ?.let {
                    // A null or zero duration yields null, so no duration text is shown. For 24
                    // the text becomes "24 " followed by the short-minutes resource.
                    ResourceText.MultiString(
                        listOf(
                            ResourceText.StaticString("${main.duration} "),
                            ResourceText.StringResource(Res.string.text_minutes_short)
                        )
                    )
                },
            episodes = main.run {
                // A null or unrecognised status resolves to the first Status entry, and that entry
                // decides which branch runs. ONGOING shows aired over the total, with the total
                // formatted by getFullEpisodes. Any status other than ONGOING or RELEASED shows
                // the raw counts, e.g. 0 aired of 12 gives "0 / 12".
                when (Status.entries.find { it.name.equals(status?.rawValue, true) } ?: Status.entries.first()) {
                    Status.ONGOING -> {
                        "$episodesAired / ${episodes.getFullEpisodes()}"
                    }

                    // Released titles ignore episodesAired and repeat the total, so 12 episodes
                    // gives "12 / 12".
                    Status.RELEASED -> {
                        "$episodes / $episodes"
                    }

                    else -> {
                        "$episodesAired / $episodes"
                    }
                }
            },
            fandubbers = main.fandubbers.sorted(),
            fansubbers = main.fansubbers.sorted(),
            favoured = AsyncData.Success(favoured),
            franchise = main.franchise ?: "",
            franchiseList = franchise.toMappedList(),
            genres = main.genres?.map { it.russian },
            id = main.id,
            kind = (Kind.entries.find { it.name.equals(main.kind?.rawValue, true) } ?: Kind.entries.first()).title,
            licenseName = main.licenseNameRu ?: "",
            licensors = main.licensors ?: listOf(),
            links = main.externalLinks.orEmpty()
                .filter { it.kind.rawValue in EXTERNAL_LINK_KINDS.keys }
                .map(Link::mapper),
            nextEpisodeAt = main.nextEpisodeAt.getNextEpisode(),
            origin = (Origin.entries.find { it.name.equals(main.origin?.rawValue, true) }
                    ?: Origin.entries.first()).title,
            personAll = extra.personRoles.orEmpty()
                .map(PersonRole::toContent),
            personMain = extra.personRoles.orEmpty()
                .filter {
                    // A person counts as main if at least one Russian role is in ROLES_RUSSIAN.
                    // personAll still keeps every person.
                    it.rolesRu.any { role -> role in ROLES_RUSSIAN }
                }
                .map(PersonRole::toContent),
            poster = main.poster?.originalUrl.orEmpty(),
            rating = (Rating.entries.find { it.name.equals(main.rating?.rawValue, true) }
                    ?: Rating.entries.first()).title,
            related = extra.related.orEmpty().map(RelatedFragment::mapper),
            releasedOn = main.releasedOn?.date.convertDate(false),
            score = main.score.convertScore(),
            screenshots = main.screenshots.map(AnimeMainQuery.Data.Anime.Screenshot::originalUrl),
            similar = similar.map(AnimeBasic::toContent),
            stats = extra.scoresStats?.let { list ->
                Statistics(
                    count = list.sumOf { it.count },
                    scores = list.filter { it.count > 0 }
                        .associate {
                            // stats is a pair: score statistics first, status statistics second.
                            // Each half is null on its own when its source list is null. count
                            // sums every entry, but zero-count entries are left out of the map, so
                            // counts 5 for score 10 and 0 for score 9 give count 5 and map {"10"
                            // to "5"}.
                            ResourceText.StaticString(it.score.toString()) to it.count.toString()
                        }
                )
            } to extra.statusesStats?.let { list ->
                Statistics(
                    count = list.sumOf { it.count },
                    scores = list.filter { it.count > 0 }
                        .associate {
                            // Keys here are string resources that getWatchStatus picks for the
                            // anime linked type, rather than literal text.
                            ResourceText.StringResource(
                                it.status.rawValue.getWatchStatus(LinkedType.ANIME)) to it.count.toString()
                        }
                )
            },
            status = (Status.entries.find { it.name.equals(main.status?.rawValue, true) } ?: Status.entries.first())
                .animeTitle ?: Res.string.text_unknown,
            studio = main.studios.firstOrNull()?.let {
                // Only the first studio is kept, and the field is null when the list is empty. A
                // missing studio image becomes an empty string.
                Studio(
                    id = it.id,
                    name = it.name,
                    imageUrl = it.imageUrl ?: ""
                )
            },
            title = main.russian?.let { "$it / ${main.name}" } ?: main.name,
            userRate = AsyncData.Success(
                data = main.userRate?.let {
                    // Timestamps are set to now because the rate comes from the anime query, not a
                    // stored record. fullEpisodes holds the episode total for this anime.
                    UserRate(
                        chapters = it.chapters,
                        contentId = main.id,
                        createdAt = OffsetDateTime.now(),
                        episodes = it.episodes,
                        targetId = 0,
                        targetType = "",
                        id = it.id.toLong(),
                        fullEpisodes = main.episodes.getFullEpisodes(main.status?.rawValue),
                        title = main.russian ?: main.name,
                        kind = main.kind?.rawValue.let { kind -> Kind.entries.find { type -> type.name.equals(kind, true) } ?: Kind.entries.first() },
                        kindString = main.kind?.rawValue.let { kind ->
                            (Kind.entries.find { type -> type.name.equals(kind, true) } ?: Kind.entries.first()).title
                        },
                        poster = main.poster?.originalUrl ?: "",
                        rewatches = it.rewatches,
                        score = it.score,
                        scoreString = it.score.takeIf { score -> score != 0 }?.toString() ?: "-",
                        status = it.status.rawValue,
                        text = it.text,
                        updatedAt = OffsetDateTime.now(),
                        volumes = it.volumes
                    )
                }
            ),
            url = main.url,
            video = videos.take(3),
            videoGrouped = VideoKind.entries.associateWith {
                // Each VideoKind gets the videos whose raw kind is in its kinds set, so a video
                // can appear under several groups if the sets overlap. Groups follow the order of
                // VideoKind.entries.
                videos.filter { video ->
                    video.kind in it.kinds
                }
            }.filter {
                // Kinds with no matching videos are dropped, so the map holds only groups that
                // have something to show.
                it.value.isNotEmpty()
            }
        )
    }
}
