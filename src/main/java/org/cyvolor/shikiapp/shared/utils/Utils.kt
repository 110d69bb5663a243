/*
 * Russian labels for link kinds and roles, and HTML to AnnotatedString conversion that accepts
 * null.
 */
package org.cyvolor.shikiapp.shared.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml

val EXTERNAL_LINK_KINDS = mapOf(
    "official_site" to "Официальный сайт",
    "wiki" to "Википедия",
    "news" to "Новости"
)

val ROLES_RUSSIAN = setOf("Режиссёр", "Автор оригинала", "Сюжет", "Рисовка", "Сюжет и рисовка")

fun fromHtml(description: String?): AnnotatedString = AnnotatedString.fromHtml(description.orEmpty())

/**
 * Both functions compile to the same static JVM signature; this name keeps them apart.
 */
@JvmName("fromHtmlExt")
fun String?.fromHtml(): AnnotatedString = fromHtml(this)
