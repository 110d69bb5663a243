/*
 * Checks that AppLocale.provides with a language code reaches the Compose LocalContext resources,
 * the JVM default locale and the per-app locale, and that null leaves the locale set by the "ru"
 * qualifier.
 */
package org.cyvolor.shikiapp.shared.utils

import android.app.LocaleManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "ru")
class AppLocaleTest {

    /**
     * This builds a real activity and sets content that records the first locale of LocalContext's
     * resources. Idling the main looper makes the composition run before the value is returned.
     */
    private fun languageUnder(value: String?): Pair<String, ComponentActivity> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var language = ""
        activity.setContent {
            CompositionLocalProvider(AppLocale.provides(value)) {
                language = LocalContext.current.resources.configuration.locales[0].language
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return language to activity
    }

    @Test
    fun chosenLanguageReachesResourcesDefaultAndPerAppLocale() {
        val (language, activity) = languageUnder("en")
        assertEquals("en", language)
        assertEquals("en", Locale.getDefault().language)
        assertEquals("en", activity.getSystemService(LocaleManager::class.java).applicationLocales[0].language)
    }

    @Test
    fun noChoiceKeepsTheDefaultLocale() {
        val (language, activity) = languageUnder(null)
        // With no choice, the composed language equals getDefaultLocale and stays "ru".
        assertEquals(getDefaultLocale(activity), language)
        assertEquals("ru", language)
        assertEquals("ru", Locale.getDefault().language)
    }
}
