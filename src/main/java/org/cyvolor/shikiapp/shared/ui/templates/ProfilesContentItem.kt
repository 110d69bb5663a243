/*
 * Turns the element at a given index of an untyped list into a CircleContentItem with its title
 * and poster under a two-line, centered label style. Taps go through a ProfilesContentNavigation
 * that wraps the shared callback and the element.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent

class ProfilesContentItem(
    private val items: List<*>,
    private val onNavigate: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the element is not a BasicContent.
        val item = items[index] as BasicContent

        CircleContentItem(
            title = item.title,
            posterUrl = item.poster,
            titleConfig = MediaGridItemDefaults.titleConfig(
                titleLines = 2,
                textAlign = TextAlign.Center,
                titleStyle = MaterialTheme.typography.labelLarge
            ),
            onNavigate = remember(onNavigate, item) { ProfilesContentNavigation(onNavigate, item) }
        )
    }
}
