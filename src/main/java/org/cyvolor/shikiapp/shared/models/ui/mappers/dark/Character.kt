/*
 * Builds UI list models from shared content data and from character role fragments. Content cards
 * get resolved kind and status, a season label and a formatted score, while BasicContent entries
 * carry only an id, a title and a poster.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers.dark

import org.cyvolor.shikiapp.generated.darkshiki.fragment.CharacterRole
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

fun BasicContent.toContent(): Content {
    val id = this.id.toString()
    // Unknown kind strings fall back to the first Kind entry, and status below follows the same
    // rule.
    val kind = Kind.entries.find { it.name.equals(this.kind, true) } ?: Kind.entries.first()
    val image = this.image.original
    // A null score stays null rather than being formatted.
    val score = this.score?.let { Formatter.convertScore(score = it) }
    val season = Formatter.getSeason(airedOn = this.airedOn, rawKind = this.kind)
    val status = Status.entries.find { it.name.equals(this.status, true) } ?: Status.entries.first()
    // Uses the Russian title only when it is neither null nor empty.
    val title: String = if (this.russian.isNullOrEmpty()) this.name else this.russian

    return Content(
        id = id,
        title = title,
        poster = image,
        kind = kind,
        season = season,
        score = score,
        status = status
    )
}

fun CharacterRole.toBasicContent(): org.cyvolor.shikiapp.shared.models.ui.list.BasicContent {
    val id = this.character.id
    val name = if (this.character.russian.isNullOrEmpty()) this.character.name else this.character.russian.orEmpty()
    // A character without a poster gets an empty image string.
    val image = this.character.poster?.originalUrl ?: ""

    return org.cyvolor.shikiapp.shared.models.ui.list.BasicContent(
        id = id,
        title = name,
        poster = image
    )
}
