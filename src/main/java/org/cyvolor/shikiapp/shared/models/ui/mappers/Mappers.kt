/*
 * Extension mappers that turn generated GraphQL fragments and data models into UI models.
 * Character and person roles become list cards, related-title fragments become Related entries,
 * and links become ExternalLink. Each mapper reads one input and builds a new object, with no
 * shared state. The conversions for the data BasicContent and Franchise forward to the dark
 * package's functions.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import org.cyvolor.shikiapp.generated.shikiapp.fragment.CharacterRole
import org.cyvolor.shikiapp.generated.shikiapp.fragment.Link
import org.cyvolor.shikiapp.generated.shikiapp.fragment.PersonRole
import org.cyvolor.shikiapp.generated.shikiapp.fragment.RelatedFragment
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.ui.ExternalLink
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.toContent as darkToContent
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.toMappedList as darkToMappedList
import org.cyvolor.shikiapp.shared.utils.EXTERNAL_LINK_KINDS
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

/**
 * The title falls back to the original name when the Russian one is null or empty, and a missing
 * poster gives an empty URL.
 */
fun CharacterRole.toBasicContent() = org.cyvolor.shikiapp.shared.models.ui.list.BasicContent(
    character.id,
    character.russian.orEmpty().ifEmpty { character.name },
    character.poster?.originalUrl.orEmpty()
)

/**
 * A person card reuses Content: kind and status are fixed, the season slot holds the roles joined
 * with ", ", and score is null.
 */
fun PersonRole.toContent() = Content(
    person.id,
    person.russian.orEmpty().ifEmpty { person.name },
    person.poster?.originalUrl.orEmpty(),
    Kind.SPECIAL,
    ResourceText.StaticString(rolesRu.joinToString()),
    null,
    Status.RELEASED
)

/**
 * Forwards to the dark mapper whatever the build flavour.
 */
fun BasicContent.toContent(): Content = darkToContent()

fun RelatedFragment.mapper(): Related {
    // Anime fields win over manga ones. When both are null, every field falls to its default: an
    // empty id, title and poster, the first Kind and Status entries, and the MANGA type.
    val kind = anime?.kind?.rawValue ?: manga?.kind?.rawValue
    val status = anime?.status?.rawValue ?: manga?.status?.rawValue
    // Kind and status match raw values by name while ignoring case, so "light_novel" finds
    // LIGHT_NOVEL, and an unknown value takes the first entry. A null Russian title falls back to
    // the name.
    return Related(
        anime?.id ?: manga?.id ?: "",
        (if (anime != null) anime?.russian ?: anime?.name else manga?.russian ?: manga?.name) ?: "",
        anime?.poster?.originalUrl ?: manga?.poster?.originalUrl ?: "",
        Kind.entries.find { it.name.equals(kind, true) } ?: Kind.entries.first(),
        Formatter.getSeason(anime?.airedOn?.date ?: manga?.airedOn?.date, kind),
        Formatter.convertScore(anime?.score ?: manga?.score),
        Status.entries.find { it.name.equals(status, true) } ?: Status.entries.first(),
        relationText,
        if (anime != null) LinkedType.ANIME else LinkedType.MANGA
    )
}

/**
 * An unknown link kind gets an empty label rather than failing.
 */
fun Link.mapper() = ExternalLink(EXTERNAL_LINK_KINDS[kind.rawValue].orEmpty(), url)

fun Franchise.toMappedList() = darkToMappedList()
