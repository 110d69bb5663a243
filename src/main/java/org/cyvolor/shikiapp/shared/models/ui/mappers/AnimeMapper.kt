/*
 * Builds the UI Anime model from the two GraphQL query results, together with a franchise, similar
 * titles, a paged comments flow and a favourite flag. A single create call maps every field in one
 * pass. Enum strings are matched to local enums through fromValue, while dates, scores and episode
 * counts go through Formatter. Roles, related entries and links go through their own mapper
 * extensions. Videos are deduplicated and sorted once, then reused for both the preview list and
 * the per-kind grouping. The favourite flag and the user rate are wrapped as already loaded
 * AsyncData.Success values.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import androidx.paging.PagingData
import java.time.OffsetDateTime
import kotlin.enums.enumEntries
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.generated.shikiapp.AnimeExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.AnimeMainQuery
import org.cyvolor.shikiapp.shared.models.data.AnimeBasic
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.ui.Anime
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.models.ui.Statistics
import org.cyvolor.shikiapp.shared.models.ui.Studio
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.ui.Video
import org.cyvolor.shikiapp.shared.models.ui.list.Content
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
import org.cyvolor.shikiapp.shared.utils.ui.Formatter
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_minutes_short
import shikiapp.composeapp.generated.resources.text_unknown

// Finds the enum entry whose name matches the value ignoring case, falling back to the first entry.
private inline fun <reified E : Enum<E>> Enum.Companion.fromValue(value: String?): E {
    // enumEntries needs a reified type, which is why the function is inline. If the enum had no
    // entries, first() would throw NoSuchElementException. A null value never equals any name, so
    // null also yields the first declared entry; a value like "released" matches Status.RELEASED.
    val entries = enumEntries<E>()
    return entries.firstOrNull { it.name.equals(value, true) } ?: entries.first()
}

/**
 * The object holds no state; create only reads its arguments and the clock.
 */
object AnimeMapper {
    /**
     * The comments flow is passed through untouched, so the caller's collection of it decides when
     * pages load.
     */
    fun create(
        main: AnimeMainQuery.Data.Anime,
        extra: AnimeExtraQuery.Data.Anime,
        franchise: Franchise,
        similar: List<AnimeBasic>,
        comments: Flow<PagingData<Comment>>,
        favoured: Boolean
    ): Anime {

        val videos = main.videos.distinctBy { it.url }.sortedBy { it.url }.map { video ->
            Video(
                url = video.url,
                imageUrl = "https:" + video.imageUrl,
                kind = video.kind.rawValue,
                name = video.name
            )
        }

        // Main characters are the character roles whose English roles contain "Main". Main persons
        // are the roles that have any Russian role in ROLES_RUSSIAN. Both lists reuse the same
        // mapper as the full lists.
        return Anime(
            airedOn = Formatter.convertDate(main.airedOn?.date, false),
            charactersAll = extra.characterRoles.orEmpty().map { it.toBasicContent() },
            charactersMain = extra.characterRoles.orEmpty().filter { "Main" in it.rolesEn }
                .map { it.toBasicContent() },

            chronology = extra.chronology.orEmpty().map { item ->
                Content(
                    id = item.id,
                    title = item.russian.orEmpty().ifEmpty { item.name },
                    poster = item.poster?.mainUrl ?: "",
                    kind = Enum.fromValue<Kind>(item.kind?.rawValue),
                    season = Formatter.getSeason(item.airedOn?.date, item.kind?.rawValue),
                    score = item.score?.let { Formatter.convertScore(it) },
                    status = Enum.fromValue<Status>(item.status?.rawValue),
                )
            },
            comments = comments,
            description = main.descriptionHtml.fromHtml(),
            duration = main.duration?.takeIf { it != 0 }
                ?.let {
                    // A null or zero duration gives null, so no duration is shown; 24 becomes the
                    // static text "24 " followed by the short minutes resource.
                    ResourceText.MultiString(
                        listOf(
                            ResourceText.StaticString("${main.duration} "),
                            ResourceText.StringResource(Res.string.text_minutes_short)
                        )
                    )
                },
            episodes = when (Enum.fromValue<Status>(main.status?.rawValue)) {
                // For ongoing titles the aired count comes first and the total is formatted by
                // getFullEpisodes. For example, 5 aired of 12 gives "5 / " plus
                // getFullEpisodes(12).
                Status.ONGOING -> main.episodesAired.toString() + " / " + Formatter.getFullEpisodes(main.episodes)

                // Released titles repeat the total and ignore episodesAired, so 12 gives "12 /
                // 12". Every other status, including the fallback entry for an unknown or null
                // status, shows the raw aired count over the raw total.
                Status.RELEASED -> main.episodes.toString() + " / " + main.episodes.toString()

                else -> main.episodesAired.toString() + " / " + main.episodes.toString()
            },
            fandubbers = main.fandubbers.sorted(),
            fansubbers = main.fansubbers.sorted(),
            favoured = AsyncData.Success(favoured),
            franchise = main.franchise.orEmpty(),
            franchiseList = franchise.toMappedList(),
            genres = main.genres?.map { it.russian },
            id = main.id,
            kind = Enum.fromValue<Kind>(main.kind?.rawValue).title,
            licenseName = main.licenseNameRu.orEmpty(),
            licensors = main.licensors.orEmpty(),
            links = main.externalLinks.orEmpty()
                .filter { it.kind.rawValue in EXTERNAL_LINK_KINDS.keys }
                .map { it.mapper() },
            nextEpisodeAt = Formatter.getNextEpisode(main.nextEpisodeAt),
            origin = Enum.fromValue<Origin>(main.origin?.rawValue).title,
            personAll = extra.personRoles.orEmpty().map { it.toContent() },
            personMain = extra.personRoles.orEmpty()
                .filter { persons -> persons.rolesRu.any { it in ROLES_RUSSIAN } }
                .map { it.toContent() },
            poster = main.poster?.originalUrl.orEmpty(),
            rating = Enum.fromValue<Rating>(main.rating?.rawValue).title,
            related = extra.related.orEmpty().map { it.mapper() },
            releasedOn = Formatter.convertDate(main.releasedOn?.date, false),
            score = Formatter.convertScore(main.score),
            screenshots = main.screenshots.map { it.originalUrl },
            similar = similar.map { it.toContent() },
            stats = Pair(
                extra.scoresStats?.let { stats ->
                    val total = stats.sumOf { it.count }
                    // The total sums all counts, zeros included, but the map keeps only positive
                    // counts. Counts 10:5, 9:0 and 8:3 give a total of 8 and the map {10→"5",
                    // 8→"3"}. A null scoresStats makes the first element of the pair null.
                    val scoreMap = stats
                        .filter { it.count > 0 }
                        .associate {
                            // The score itself is the label, and the count is stored as text.
                            ResourceText.StaticString(it.score.toString()) to it.count.toString()
                        }
                    // Statistics receives the total of all votes, so percentages built from it
                    // include zero-count rows.
                    Statistics(total, scoreMap)
                },
                extra.statusesStats?.let { stats ->
                    val total = stats.sumOf { it.count }
                    // This follows the same rule as the scores: the total covers all rows, while
                    // the map keeps only statuses with a positive count.
                    val scoreMap = stats
                        .filter { it.count > 0 }
                        .associate {
                            // Each label is the watch-status string resource chosen for the anime
                            // context from the raw status value.
                            ResourceText.StringResource(
                                Formatter.getWatchStatus(
                                    it.status.rawValue,
                                    LinkedType.ANIME
                                )
                            ) to it.count.toString()
                        }
                    // The pair holds scores first and statuses second, and either may be null on
                    // its own.
                    Statistics(total, scoreMap)
                }
            ),
            status = Enum.fromValue<Status>(main.status?.rawValue).animeTitle ?: Res.string.text_unknown,
            studio = main.studios.firstOrNull()
                ?.let { Studio(id = it.id, name = it.name, imageUrl = it.imageUrl.orEmpty()) },
            title = main.russian?.let { "$it / ${main.name}" } ?: main.name,
            userRate = AsyncData.Success(main.userRate?.let {
                // The arguments are positional, so their order must follow the UserRate
                // constructor. Both timestamp slots take OffsetDateTime.now() at mapping time, and
                // 0 and "" fill two fixed slots. A score of 0 is shown as "-" and any other score
                // as its number, so 8 becomes "8". When the user has no rate the value is null,
                // but it is still wrapped in Success.
                UserRate(
                    it.chapters,
                    main.id,
                    OffsetDateTime.now(),
                    it.episodes,
                    0,
                    "",
                    Formatter.getFullEpisodes(main.episodes, main.status?.rawValue),
                    it.id.toLong(),
                    Enum.fromValue<Kind>(main.kind?.rawValue),
                    Enum.fromValue<Kind>(main.kind?.rawValue).title,
                    main.poster?.originalUrl.orEmpty(),
                    it.rewatches,
                    it.score,
                    if (it.score != 0) it.score.toString() else "-",
                    it.status.rawValue,
                    it.text,
                    main.russian ?: main.name,
                    OffsetDateTime.now(),
                    it.volumes
                )
            }),
            url = main.url,
            video = videos.take(3),
            videoGrouped = VideoKind.entries.associateWith { kind ->
                videos.filter { it.kind in kind.kinds }
            }.filterValues { it.isNotEmpty() }
        )
    }
}
