/*
 * Renders the element at a given index as a ListContentItem with its title, poster and an optional
 * year line. Taps go through a ProfilesFullContentNavigation built from the shared callback and
 * the element.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content

class ProfilesFullContentItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as BasicContent

        ListContentItem(
            title = item.title,
            posterUrl = item.poster,
            year = (item as? Content)?.season?.asComposableString(),
            onNavigate = remember(onNavigate, item) { ProfilesFullContentNavigation(onNavigate, item) }
        )
    }
}
