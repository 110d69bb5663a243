/*
 * Builds the screen-level Manga model by merging two GraphQL results (main fields and extra
 * fields) with a franchise, a list of similar titles, a paged comment flow and a favourite flag.
 * The single create function reads each source field and applies fallbacks such as empty strings,
 * empty lists or the first enum entry. It formats dates, scores and statistics through Formatter
 * and returns one Manga. The mapper keeps no state between calls, so calls are independent and can
 * come in any order.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers.dark

import androidx.paging.PagingData
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.generated.darkshiki.MangaExtraQuery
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
import org.cyvolor.shikiapp.shared.models.ui.mappers.mapper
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

object MangaMapper {

    /**
     * Each value is derived into its own local first and then passed by name into the Manga
     * constructor; nothing is fetched here, so all inputs must already be loaded.
     */
    @Suppress("LongParameterList")
    fun create(
        main: MangaMainQuery.Data.Manga,
        extra: MangaExtraQuery.Data.Manga,
        franchise: Franchise,
        similar: List<MangaBasic>,
        comments: Flow<PagingData<Comment>>,
        favoured: Boolean
    ): Manga {
        val airedOn = Formatter.convertDate(main.airedOn?.date, false)
        val chapters = main.chapters.toString()
        // A null characterRoles becomes an empty list, so a title without characters yields empty
        // lists rather than null.
        val characters = extra.characterRoles.orEmpty().map { it.toBasicContent() }
        // Only roles whose rolesEn list contains "Main" go here; the full list above keeps every
        // role.
        val onlyMainCharacters = extra.characterRoles.orEmpty()
            .filter { it.rolesEn.contains("Main") }
            .map { it.toBasicContent() }
        // The title falls back to name when russian is null or empty. Kind and status are matched
        // case-insensitively against enum names, and an unknown or null value falls back to the
        // first entry.
        val chronology = extra.chronology.orEmpty().map {
            Content(
                id = it.id,
                title = when (it.russian.orEmpty().isEmpty()) {
                    true -> it.name
                    else -> it.russian.orEmpty()
                },
                poster = it.poster?.mainUrl.orEmpty(),
                kind = Kind.entries.find { item ->
                    item.name.equals(it.kind?.rawValue.orEmpty(), true)
                } ?: Kind.entries.first(),
                season = Formatter.getSeason(it.airedOn?.date, it.kind?.rawValue),
                score = it.score?.let { score -> Formatter.convertScore(score) },
                status = Status.entries.find { item ->
                    item.name.equals(it.status?.rawValue.orEmpty(), true)
                } ?: Status.entries.first()
            )
        }
        val description = main.descriptionHtml.fromHtml()
        // This shadows the favoured parameter; wrapping it in Success means the UI sees the flag
        // as already loaded.
        val favoured = AsyncData.Success(favoured)
        val franchiseName = main.franchise.orEmpty()
        val franchiseMap = franchise.toMappedList()
        val genres = main.genres?.map { it.russian }
        val isOngoing = Status.ONGOING.safeEquals(main.status?.rawValue)
        // The raw GraphQL value is compared to enum names ignoring case, so "light_novel" would
        // match an entry named LIGHT_NOVEL. A null kind becomes an empty string and falls back to
        // the first entry.
        val kind = Kind.entries.find { it.name.equals(main.kind?.rawValue.orEmpty(), true) }
            ?: Kind.entries.first()
        val kindTitle = kind.title
        // Light novels and novels get the ranobe label, and every other kind, including null, gets
        // the manga label. This value goes into kindTitle, while kind.title from the line above
        // goes into kindString.
        val linkTitle = when (main.kind in listOf(MangaKindEnum.light_novel, MangaKindEnum.novel)) {
            true -> Res.string.text_ranobe
            else -> Res.string.text_manga
        }
        val licenseName = main.licenseNameRu.orEmpty()
        val licensors = main.licensors.orEmpty()
        // Links whose kind is not a key of EXTERNAL_LINK_KINDS are dropped before mapping.
        val links = main.externalLinks
            .orEmpty()
            .filter { EXTERNAL_LINK_KINDS.keys.contains(it.kind.rawValue) }
            .map { it.mapper() }
        val persons = extra.personRoles.orEmpty().map { it.toContent() }
        // personAll keeps every person, while this list keeps only those with at least one Russian
        // role listed in ROLES_RUSSIAN.
        val rolesPerson = extra.personRoles
            .orEmpty()
            .filter { person ->
                person.rolesRu.any { it in ROLES_RUSSIAN }
            }
            .map { it.toContent() }
        val image = main.poster?.originalUrl.orEmpty()
        // Only the first publisher is kept; an empty list gives null.
        val publisher = main.publishers
            .firstOrNull()
            ?.let { Publisher(it.id, it.name) }
        val related = extra.related.orEmpty().map { it.mapper() }
        val released = Formatter.convertDate(main.releasedOn?.date, false)
        val score = Formatter.convertScore(main.score)
        val similar = similar
            .map { it.toContent() }
        // The total counts every bucket, but the map omits zero-count buckets. For example, scores
        // 10:5, 9:0 and 8:3 give ratings 8 and a map of {"10" to "5", "8" to "3"}. A null
        // scoresStats gives null.
        val stats = extra.scoresStats
            ?.let { stats ->
                val ratings = stats.sumOf { it.count }
                val scores = stats.filter { it.count > 0 }.associate {
                    ResourceText.StaticString(it.score.toString()) to it.count.toString()
                }
                Statistics(ratings, scores)
            }
        val statuses = extra.statusesStats
            ?.let { stats ->
                val ratings = stats.sumOf { it.count }
                // Keys are string resources resolved for LinkedType.MANGA rather than raw status
                // strings, so the UI can localise them; zero-count statuses are skipped as above.
                val statuses = stats.filter { it.count > 0 }.associate {
                    ResourceText.StringResource(
                        Formatter.getWatchStatus(it.status.rawValue, LinkedType.MANGA)
                    ) to it.count.toString()
                }
                Statistics(ratings, statuses)
            }
        // Despite its name, this holds the status label (mangaTitle) and is passed as status; an
        // unmatched status uses the first Status entry.
        val title = (Status.entries.find {
            it.name.equals(
                main.status?.rawValue.orEmpty(),
                true
            )
        } ?: Status.entries.first()).mangaTitle
        // Any non-null russian produces the combined form, e.g. russian "A" and name "B" give "A /
        // B"; otherwise only name is used.
        val fullTitle = when (main.russian != null) {
            true -> "${main.russian} / ${main.name}"
            else -> main.name
        }
        // A missing userRate becomes Success(null), meaning the rate is loaded but absent. Both
        // timestamps are set to the current time at mapping, and kind is resolved the same way as
        // above.
        val rate = AsyncData.Success(main.userRate?.let {
            UserRate(
                chapters = it.chapters,
                contentId = main.id,
                createdAt = OffsetDateTime.now(),
                episodes = it.episodes,
                targetId = 0,
                targetType = "",
                fullEpisodes = "",
                id = it.id.toLong(),
                kind = Kind.entries.find { kind ->
                    kind.name.equals(
                        main.kind?.rawValue.orEmpty(),
                        true
                    )
                } ?: Kind.entries.first(),
                kindString = Kind.entries.find { kind ->
                    kind.name.equals(
                        main.kind?.rawValue.orEmpty(),
                        true
                    )
                }?.title ?: Kind.entries.first().title,
                poster = main.poster?.originalUrl.orEmpty(),
                rewatches = it.rewatches,
                score = it.score,
                scoreString = when (it.score != 0) {
                    // A score of 0 is shown as "-", while a score of 7 is shown as "7".
                    true -> it.score.toString()
                    else -> "-"
                },
                status = it.status.rawValue,
                text = it.text,
                title = main.russian ?: main.name,
                updatedAt = OffsetDateTime.now(),
                volumes = it.volumes
            )
        })
        val url = main.url
        val volumes = main.volumes.toString()
        // stats carries score statistics first and status statistics second, and either of them
        // may be null.
        return Manga(
            genres = genres,
            airedOn = airedOn,
            chapters = chapters,
            charactersAll = characters,
            charactersMain = onlyMainCharacters,
            chronology = chronology,
            comments = comments,
            description = description,
            favoured = favoured,
            franchise = franchiseName,
            franchiseList = franchiseMap,
            licensors = licensors,
            id = main.id,
            isOngoing = isOngoing,
            kindEnum = kind,
            kindString = kindTitle,
            kindTitle = linkTitle,
            licenseNameRu = licenseName,
            links = links,
            personAll = persons,
            personMain = rolesPerson,
            poster = image,
            publisher = publisher,
            related = related,
            releasedOn = released,
            score = score,
            similar = similar,
            stats = Pair(stats, statuses),
            status = title,
            title = fullTitle,
            userRate = rate,
            url = url,
            volumes = volumes
        )
    }
}
