/*
 * Text that is a literal, a string resource, or a concatenation of these. It is resolved to a
 * String only inside composition, because reading resources needs one.
 */
package org.cyvolor.shikiapp.shared.utils

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

sealed interface ResourceText {

    /**
     * MultiString resolves each part recursively, so parts can nest.
     */
    @Composable
    fun asComposableString(): String = when (this) {
        is StaticString -> value
        is StringResource -> stringResource(resource)
        // Parts carry their own spacing, e.g. "24 " + "min".
        is MultiString -> parts.map { it.asComposableString() }.joinToString("")
    }

    data class StaticString(val value: String) : ResourceText
    data class StringResource(val resource: org.jetbrains.compose.resources.StringResource) : ResourceText
    data class MultiString(val parts: List<ResourceText>) : ResourceText
}
