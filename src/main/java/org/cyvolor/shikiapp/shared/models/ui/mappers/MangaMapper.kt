/*
 * Builds the screen-level Manga model in one call by merging the main and extra query results with
 * an already loaded franchise, a list of similar titles, a comment paging flow and a favourite
 * flag. The main result supplies the headline fields such as dates, counts, kind, status, score,
 * publisher, links and the user rate. The extra result supplies characters, people, chronology,
 * related titles and both statistics blocks. No state is kept between calls: each call reads only
 * its arguments and returns a new Manga, with favoured and userRate already wrapped as loaded
 * AsyncData values.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import androidx.paging.PagingData
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.generated.shikiapp.MangaExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.MangaMainQuery
import org.cyvolor.shikiapp.generated.shikiapp.type.MangaKindEnum
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.data.MangaBasic
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.models.ui.Manga
import org.cyvolor.shikiapp.shared.models.ui.Publisher
import org.cyvolor.shikiapp.shared.models.ui.Statistics
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.EXTERNAL_LINK_KINDS
import org.cyvolor.shikiapp.shared.utils.ROLES_RUSSIAN
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.extensions.safeEquals
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.cyvolor.shikiapp.shared.utils.ui.Formatter
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_manga
import shikiapp.composeapp.generated.resources.text_ranobe

/**
 * Has no fields, so calls to create don't affect each other and need no setup or ordering.
 */
object MangaMapper {

    // Raw enum values are matched by name ignoring case; unknown values fall back to the first entry.
    fun create(
        main: MangaMainQuery.Data.Manga,
        extra: MangaExtraQuery.Data.Manga,
        franchise: Franchise,
        similar: List<MangaBasic>,
        comments: Flow<PagingData<Comment>>,
        favoured: Boolean
    ): Manga = with(main) {
        // Nullable lists from either query become empty through orEmpty, so a missing section
        // gives an empty list instead of failing. Chapters and volumes become text through
        // toString. The title reads "russian / name" when a Russian name exists and falls back to
        // the plain name otherwise.
        Manga(
            airedOn = Formatter.convertDate(airedOn?.date, withYear = false),
            chapters = chapters.toString(),
            charactersAll = extra.characterRoles.orEmpty().map { it.toBasicContent() },
            charactersMain = extra.characterRoles
                .orEmpty()
                .filter { it.rolesEn.contains("Main") }
                .map { it.toBasicContent() },
            chronology = extra.chronology.orEmpty().map {
                // Each chronology entry uses its Russian name when that name is non-empty and its
                // original name otherwise. The score is converted only when present, so a missing
                // score stays null.
                Content(
                    id = it.id,
                    poster = it.poster?.mainUrl.orEmpty(),
                    title = it.russian.orEmpty().ifEmpty { it.name },
                    kind = Kind.entries.firstOrNull { k -> k.name.equals(it.kind?.rawValue, true) }
                        ?: Kind.entries.first(),
                    season = Formatter.getSeason(it.airedOn?.date, it.kind?.rawValue),
                    score = it.score?.let { s -> Formatter.convertScore(s) },
                    status = Status.entries.firstOrNull { s -> s.name.equals(it.status?.rawValue, true) }
                        ?: Status.entries.first()
                )
            },
            comments = comments,
            description = descriptionHtml.fromHtml(),
            favoured = AsyncData.Success(favoured),
            franchise = main.franchise.orEmpty(),
            franchiseList = franchise.toMappedList(),
            genres = genres?.map { it.russian },
            id = id,
            isOngoing = safeEquals(Status.ONGOING, status?.rawValue),
            kindEnum = Kind.entries.firstOrNull { k -> k.name.equals(kind?.rawValue, true) }
                ?: Kind.entries.first(),
            kindString = (Kind.entries.firstOrNull { k -> k.name.equals(kind?.rawValue, true) }
                ?: Kind.entries.first()).title,
            kindTitle = when (kind) {
                // Light novels and novels share the ranobe label. Every other kind, including a
                // null kind, falls to the manga label.
                MangaKindEnum.light_novel, MangaKindEnum.novel -> {
                    Res.string.text_ranobe
                }

                else -> Res.string.text_manga
            },
            licenseNameRu = licenseNameRu.orEmpty(),
            licensors = licensors.orEmpty(),
            links = externalLinks
                .orEmpty()
                .filter { EXTERNAL_LINK_KINDS.keys.contains(it.kind.rawValue) }
                .map { it.mapper() },
            personAll = extra.personRoles.orEmpty().map { it.toContent() },
            personMain = extra.personRoles.orEmpty()
                .filter { it.rolesRu.any { r -> r in ROLES_RUSSIAN } }
                .map { it.toContent() },
            poster = poster?.originalUrl.orEmpty(),
            publisher = publishers.firstOrNull()?.let {
                // Only the first publisher is kept, and an empty publisher list gives a null
                // publisher.
                Publisher(
                    id = it.id,
                    name = it.name
                )
            },
            related = extra.related.orEmpty().map { it.mapper() },
            releasedOn = Formatter.convertDate(releasedOn?.date, false),
            score = Formatter.convertScore(score),
            similar = similar.map { it.toContent() },
            stats = extra.scoresStats?.let {
                // The total counts votes from every bucket, including zero-count ones, so it stays
                // correct even though those buckets are dropped below.
                val count = it.sumOf { it.count }
                val scoreCount = it.mapNotNull {
                    // Buckets with no votes are left out of the map. For example, scores 10→5, 9→0
                    // and 8→3 give a total of 8 and a map holding only the 10 and 8 entries.
                    if (it.count > 0) {
                        // Keys are score labels built from the raw number and values are counts as
                        // text; if two keys compare equal, toMap keeps the later pair.
                        ResourceText.StaticString(it.score.toString()) to it.count.toString()
                    } else {
                        null
                    }
                }.toMap()
                // Together with the status block below, this forms the stats pair: score
                // statistics first, status statistics second. Either side is null when the extra
                // query returns no data for it.
                Statistics(count, scoreCount)
            } to extra.statusesStats?.let { data ->
                val count = data.sumOf { it.count }
                val statusCount = data.mapNotNull {
                    if (it.count > 0) {
                        // Status keys are resource labels chosen by getWatchStatus with the manga
                        // wording, and values are counts as text. Zero-count statuses are skipped
                        // the same way as empty score buckets.
                        ResourceText.StringResource(
                            Formatter.getWatchStatus(
                                it.status.rawValue,
                                linkedType = LinkedType.MANGA
                            )
                        ) to it.count.toString()
                    } else {
                        null
                    }
                }.toMap()
                // The count here is summed over all statuses, including the skipped zero-count
                // ones.
                Statistics(count, statusCount)
            },
            status = (Status.entries.firstOrNull { s -> s.name.equals(status?.rawValue, true) }
                ?: Status.entries.first()).mangaTitle,
            title = russian?.let { "$it / $name" } ?: name,
            userRate = AsyncData.Success(
                userRate?.let {
                    // The rate is rebuilt only from the few fields the main query returns;
                    // timestamps are set to the moment of mapping, targetId is 0 and the target
                    // type and episode total are empty, so none of these reflect the stored rate.
                    UserRate(
                        chapters = it.chapters,
                        contentId = id,
                        createdAt = OffsetDateTime.now(),
                        episodes = it.episodes,
                        targetId = 0,
                        targetType = "",
                        fullEpisodes = "",
                        id = it.id.toLong(),
                        kind = Kind.entries.firstOrNull { k -> k.name.equals(kind?.rawValue, true) }
                            ?: Kind.entries.first(),
                        kindString = (Kind.entries.firstOrNull { k -> k.name.equals(kind?.rawValue, true) }
                            ?: Kind.entries.first()).title,
                        poster = poster?.originalUrl.orEmpty(),
                        rewatches = it.rewatches,
                        score = it.score,
                        scoreString = if (it.score != 0) "${it.score}" else "-",
                        status = it.status.rawValue,
                        text = it.text,
                        title = russian ?: name,
                        updatedAt = OffsetDateTime.now(),
                        volumes = it.volumes
                    )
                }

            ),
            url = url,
            volumes = volumes.toString()
        )
    }
}
