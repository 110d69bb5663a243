/*
 * Turns a language tag into a Locale, makes it the process default and the locale of the current
 * Configuration, and returns a LocalContext override whose resources use it. On Android 13+ it
 * also stores it as the per-app locale.
 */
package org.cyvolor.shikiapp.shared.utils

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * <h1><b>AppLocale :</b></h1>
 * Provides the app-selected locale to the composition, independent of the system locale.
 */

object AppLocale {

    /**
     * Read on every access from the composition's LocalContext, so it must be read inside a
     * composable.
     */
    val current: String
        @Composable
        get() {

            return getDefaultLocale(LocalContext.current)
        }

    @Composable
    fun provides(value: String?): ProvidedValue<*> {

        val context = LocalContext.current
        val configuration: Configuration = LocalConfiguration.current
        // A null value falls back to current.
        val langTag = value ?: current

        val newLocale = Locale.forLanguageTag(langTag)
        // This changes the default for the whole process, not just this composition.
        Locale.setDefault(newLocale)
        configuration.setLocale(newLocale)

        // Android 13+ keeps a per-app locale setting that has to follow the selected one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keyed on newLocale, so the system call repeats only when the locale changes.
            LaunchedEffect(newLocale) {
                context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList(newLocale)
            }
        }
        // Pass the result to CompositionLocalProvider so child composables resolve strings in the
        // new locale.
        return LocalContext.provides(context.createConfigurationContext(configuration))
    }
}
