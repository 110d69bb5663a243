/*
 * Checks Formatter's conversions under the "ru" qualifier, so month and season names come out in
 * Russian. Plain strings are compared directly. ResourceText results go through text(), which
 * composes them in a new activity because asComposableString can only be read inside composition.
 */
package org.cyvolor.shikiapp.shared.utils.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.convertDate
import org.cyvolor.shikiapp.shared.utils.ui.Formatter.getFullEpisodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "ru")
class FormatterTest {

    /**
     * The main looper is idled so that setContent's composition runs and fills in text before it
     * is returned.
     */
    private fun text(value: ResourceText): String {
        var text = ""
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { text = value.asComposableString() }
        shadowOf(Looper.getMainLooper()).idle()
        return text
    }

    @Test
    fun scoreHasTwoDecimalsAndDashWhenUnknown() {
        assertEquals("8.47", Formatter.convertScore(8.47))
        // A null score gives "-" instead of a number.
        assertEquals("-", Formatter.convertScore(null))
    }

    @Test
    fun dateIsDayMonthAndOptionalYear() {
        assertEquals("12 марта 2024", Formatter.convertDate("2024-03-12"))
        // The extension form with false drops the year, and a full timestamp is accepted as well
        // as a bare date.
        assertEquals("12 марта", "2024-03-12T12:00:00Z".convertDate(false))
        // A null date gives an empty string, not null.
        assertEquals("", Formatter.convertDate(null))
    }

    @Test
    fun seasonForTvYearOtherwise() {
        // For "tv" the season comes from the month, so January gives winter and October gives
        // autumn. Other kinds, and an Int year, give only the year.
        assertEquals("Зима 2024", text(Formatter.getSeason("2024-01-10", "tv")))
        assertEquals("Осень 2023", text(Formatter.getSeason("2023-10-05", "tv")))
        assertEquals("2024", text(Formatter.getSeason("2024-01-10", "movie")))
        assertEquals("2019", text(Formatter.getSeason(2019, "tv")))
    }

    @Test
    fun fullEpisodesAreUnknownUntilReleased() {
        // 0 episodes shows "?" unless the status is "released", and with no status it also shows
        // "?".
        assertEquals("?", Formatter.getFullEpisodes(0))
        assertEquals("?", 0.getFullEpisodes("ongoing"))
        assertEquals("0", 0.getFullEpisodes("released"))
        // A nonzero count is shown as it is, whatever the status.
        assertEquals("12", Formatter.getFullEpisodes(12, "ongoing"))
    }

    @Test
    fun nextEpisodeIsItsDayOrNull() {
        assertEquals("12 марта", Formatter.getNextEpisode("2024-03-12T12:00:00Z"))
        assertNull(Formatter.getNextEpisode(null))
    }

    @Test
    fun watchStatusTitleFollowsLinkedType() {
        // getWatchStatus returns a string resource that depends on the type, so the same
        // "watching" status reads differently for ANIME and MANGA.
        assertEquals("Смотрю", text(ResourceText.StringResource(Formatter.getWatchStatus("watching", LinkedType.ANIME))))
        assertEquals("Читаю", text(ResourceText.StringResource(Formatter.getWatchStatus("watching", LinkedType.MANGA))))
    }
}
