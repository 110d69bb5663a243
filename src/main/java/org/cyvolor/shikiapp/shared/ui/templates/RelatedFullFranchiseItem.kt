/*
 * Shows a Franchise element as a MediaListItem with its title, poster, kind and year text, and
 * passes no score or status. Taps go through a RelatedFullFranchiseNavigation built from the
 * shared callback and the element.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.models.ui.Franchise

class RelatedFullFranchiseItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the element is not a Franchise.
        val item = items[index] as Franchise

        MediaListItem(
            title = item.title,
            posterUrl = item.poster,
            seriesKind = item.kind,
            yearText = item.year.asComposableString(),
            onNavigate = remember(onNavigate, item) { RelatedFullFranchiseNavigation(onNavigate, item) }
        )
    }
}
