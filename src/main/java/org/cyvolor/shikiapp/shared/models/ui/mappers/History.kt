/*
 * Converts a data-layer history entry into the UI History model by stringifying the ids, picking a
 * display title, turning the HTML description into display text and formatting the creation date.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import org.cyvolor.shikiapp.shared.models.ui.History
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.fromHtml
import org.cyvolor.shikiapp.shared.utils.ui.Formatter

fun org.cyvolor.shikiapp.shared.models.data.History.mapper(): History {
    val id = this.id.toString()
    val mangaId = this.target?.id?.toString()
    val title = this.target?.let {
        // Uses the Russian name only when it is non-empty; a missing target gives an empty title.
        if (!it.russian.isNullOrEmpty()) it.russian else it.name
    } ?: ""

    val description = fromHtml(description = this.description)
    val date: String = Formatter.convertDate(this.createdAt)
    // Case-insensitive match on the target kind; an unknown or absent kind falls back to the first
    // Kind entry.
    val kind = Kind.entries.find { it.name.equals(this.target?.kind, true) } ?: Kind.entries.first()
    val image = this.target?.image?.original ?: ""

    return History(
        id,
        title,
        image,
        mangaId,
        description,
        date,
        kind
    )
}
