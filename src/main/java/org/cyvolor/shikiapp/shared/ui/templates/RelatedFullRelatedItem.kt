/*
 * Shows a Related element as a MediaListItem with its score, kind, status and year, and uses its
 * relation text as the status text. Taps go through a RelatedFullRelatedNavigation remembered per
 * callback and element.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.models.ui.Related

class RelatedFullRelatedItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Related

        MediaListItem(
            title = item.title,
            posterUrl = item.poster,
            score = item.score,
            statusText = item.relationText,
            seriesKind = item.kind,
            yearText = item.season.asComposableString().takeIf { it.isNotEmpty() },
            animeStatus = item.status,
            onNavigate = remember(onNavigate, item) { RelatedFullRelatedNavigation(onNavigate, item) }
        )
    }
}
