/*
 * Maps GraphQL fragments and franchise data into UI models: person roles become Content cards,
 * related anime or manga become Related entries, and a franchise graph becomes lists grouped by
 * relation kind. Enum fields are resolved by case-insensitive name matching, with the enum's first
 * entry as the fallback.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers.dark

import org.cyvolor.shikiapp.generated.darkshiki.fragment.PersonRole
import org.cyvolor.shikiapp.generated.darkshiki.fragment.RelatedFragment
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

fun PersonRole.toContent(): Content {
    val id: String = this.person.id
    // Uses the Russian name only when it is neither null nor empty.
    val name: String = if (this.person.russian.isNullOrEmpty()) this.person.name else this.person.russian.orEmpty()
    val image: String = this.person.poster?.originalUrl ?: ""
    val kind = Kind.SPECIAL
    // Joins the role names with the default ", " separator and puts them in the season slot, while
    // kind and status are fixed values.
    val season = ResourceText.StaticString(this.rolesRu.joinToString())
    val status: Status = Status.RELEASED
    return Content(
        id,
        name,
        image,
        kind,
        season,
        null,
        status
    )
}

fun RelatedFragment.mapper(): Related {
    // Anime fields take precedence over manga fields throughout this mapper; with neither present,
    // the id is "".
    val id: String = this.anime?.id ?: this.manga?.id ?: ""
    // An anime's Russian name is used even when it is empty, because only null falls through to
    // the name; the trailing elvis covers the whole if.
    val name: String = if (this.anime != null) {
        this.anime?.russian ?: this.anime?.name
    } else {
        this.manga?.russian ?: this.manga?.name
    } ?: ""
    val image = this.anime?.poster?.originalUrl ?: this.manga?.poster?.originalUrl ?: ""
    val kind = Kind.entries.find { it.name.equals(this.anime?.kind?.rawValue ?: this.manga?.kind?.rawValue, true) } ?: Kind.entries.first()
    val status = Status.entries.find { it.name.equals(this.anime?.status?.rawValue ?: this.manga?.status?.rawValue, true) } ?: Status.entries.first()
    val date = this.anime?.airedOn?.date ?: this.manga?.airedOn?.date
    val season = Formatter.getSeason(date, this.anime?.kind?.rawValue ?: this.manga?.kind?.rawValue)
    val score = this.anime?.score ?: this.manga?.score
    val scoreFormatted = Formatter.convertScore(score = score)
    val relationText: String = this.relationText
    // Anything without an anime, including the case where both are null, is typed MANGA.
    val type: LinkedType = if (this.anime != null) LinkedType.ANIME else LinkedType.MANGA
    return Related(
        id,
        name,
        image,
        kind,
        season,
        scoreFormatted,
        status,
        relationText,
        type
    )
}

fun Franchise.toMappedList(): Map<RelationKind, List<org.cyvolor.shikiapp.shared.models.ui.Franchise>> {
    // Keeps only links whose source is the current entry, then resolves each link's target node by
    // id.
    val franchises = this.links.filter { it.sourceId == this.currentId }.map { links ->
        val nodeMap = this.nodes.associateBy { it.id }
        val node = nodeMap[links.targetId]

        // If the target node is absent, this becomes the string "null".
        val id: String = node?.id.toString()
        val name: String = node?.name ?: ""
        val image: String = node?.imageUrl ?: ""
        val year: ResourceText = Formatter.getSeason(node?.year, node?.kind)
        val kind = Kind.entries.find { it.name.equals(node?.kind, true) } ?: Kind.entries.first()
        val relationType = RelationKind.entries.find { it.name.equals(links.relation, true) } ?: RelationKind.entries.first()
        // Infers anime from a node URL containing "/animes", and anything else counts as manga.
        val type: LinkedType = if (node?.url?.contains("/animes") == true) LinkedType.ANIME else LinkedType.MANGA
        org.cyvolor.shikiapp.shared.models.ui.Franchise(
            id,
            name,
            image,
            year,
            kind,
            type,
            relationType
        )
    }

    // Sorts groups by ascending relation order, so a group with order 0 precedes one with order 2.
    // associate keeps that insertion order in the resulting map.
    val sortedGroups = franchises.groupBy { it.relationType }.entries.sortedBy { it.key.order }

    return sortedGroups.associate { it.toPair() }
}
