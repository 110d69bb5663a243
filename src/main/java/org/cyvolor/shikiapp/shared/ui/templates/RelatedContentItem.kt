/*
 * Renders a Related element as a RelatedCard with a chosen relation label. It wraps the shared
 * callback and the element in a RelatedContentNavigation, which is kept across recompositions
 * while neither of them changes.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.jetbrains.compose.resources.stringResource

class RelatedContentItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Related

        // An empty relationText falls back to the localized title string of the item's kind, while
        // non-empty text is shown as it is.
        val formattedText = item.relationText.ifEmpty {
            stringResource(item.kind.title)
        }

        RelatedCard(
            title = item.title,
            posterUrl = item.poster,
            relationText = formattedText,
            onNavigate = remember(onNavigate, item) { RelatedContentNavigation(onNavigate, item) }
        )
    }
}
