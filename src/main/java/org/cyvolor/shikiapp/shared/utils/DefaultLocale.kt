/*
 * Returns the first of the device's preferred locales as a language tag, for example "ru-RU".
 */
package org.cyvolor.shikiapp.shared.utils

import android.content.Context

fun getDefaultLocale(context: Context): String = context.resources.configuration.locales[0].toLanguageTag()
