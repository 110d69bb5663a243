/*
 * Shows a Content element as a MediaListItem with its score, kind, status and a year taken from
 * its season. Taps go through a RelatedFullContentNavigation made from the shared callback and the
 * element.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.models.ui.list.Content

class RelatedFullContentItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Content

        MediaListItem(
            title = item.title,
            posterUrl = item.poster,
            score = item.score,
            seriesKind = item.kind,
            yearText = item.season.asComposableString().takeIf { it.isNotEmpty() },
            animeStatus = item.status,
            onNavigate = remember(onNavigate, item) { RelatedFullContentNavigation(onNavigate, item) }
        )
    }
}
