package org.cyvolor.shikiapp.shared.utils.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.enums.enumEntries
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus
import org.jetbrains.compose.resources.StringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.season_fall
import shikiapp.composeapp.generated.resources.season_spring
import shikiapp.composeapp.generated.resources.season_summer
import shikiapp.composeapp.generated.resources.season_winter

/**
 * An unknown or null value falls back to the first constant, so each enum's first entry is its
 * default.
 */
private inline fun <reified E : Enum<E>> Enum.Companion.fromValue(value: String?): E {
    val entries = enumEntries<E>()
    return entries.firstOrNull { it.name.equals(value, true) } ?: entries.first()
}

/**
 * Display texts of raw server values. Dates (custom scalars, Strings at run time) are ISO dates or
 * date-times, the latter shown in the device's time zone.
 */
object Formatter {

    /**
     * A date-time is moved to the device's zone before its date is taken: 2024-03-31T23:00Z is 1
     * April at UTC+3. Plain dates fall back to LocalDate.parse, and anything else gives null.
     */
    private fun toDate(value: Any?): LocalDate? = value?.toString()?.let { text ->
        runCatching { OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }
            .recoverCatching { LocalDate.parse(text) }.getOrNull()
    }

    // "12 марта 2024" / "12 March 2024"; an unknown date gives "".
    fun convertDate(date: Any?, withYear: Boolean = true): String = toDate(date)
        ?.format(DateTimeFormatter.ofPattern(if (withYear) "d MMMM yyyy" else "d MMMM", Locale.getDefault())).orEmpty()

    /**
     * The receiver forms would clash on the JVM with the two-argument ones (convertDate(Object,
     * boolean)), hence the separate names.
     */
    @JvmName("convertDateExt")
    fun Any?.convertDate(withYear: Boolean = true): String = convertDate(this, withYear)

    // No score (null or 0) gives "-", like the rate's score text.
    fun convertScore(score: Double?): String =
        if (score == null || score == 0.0) "-" else String.format(Locale.ROOT, "%.2f", score)

    @JvmName("convertScoreExt")
    fun Double?.convertScore(): String = convertScore(this)

    // A TV series aired on a date shows its season and year ("Зима 2024"); anything else, or a bare
    // year (franchise nodes), shows the year; no date gives "".
    fun getSeason(airedOn: Any?, rawKind: String?): ResourceText {
        val date = toDate(airedOn)
        // When the value is not a date, an Int is taken as a bare year. Anything else gives an
        // empty text.
        val year = date?.year ?: airedOn as? Int ?: return ResourceText.StaticString("")
        if (date == null || Enum.fromValue<Kind>(rawKind) != Kind.TV) return ResourceText.StaticString("$year")
        // Quarters of the calendar year: months 1-3 are winter, 4-6 spring, 7-9 summer and 10-12
        // fall. December 2023 gives (12 - 1) / 3 = 3, fall 2023.
        val season = listOf(Res.string.season_winter, Res.string.season_spring, Res.string.season_summer, Res.string.season_fall)
        // Two parts, so the season stays a localised resource and the year stays plain text.
        return ResourceText.MultiString(
            listOf(ResourceText.StringResource(season[(date.monthValue - 1) / 3]), ResourceText.StaticString(" $year"))
        )
    }

    @JvmName("getSeasonExt")
    fun Any?.getSeason(rawKind: String?): ResourceText = getSeason(this, rawKind)

    // 0 episodes means the total is not known yet ("?"), unless the title is released.
    fun getFullEpisodes(episodes: Int, status: String? = null): String =
        if (episodes == 0 && Enum.fromValue<Status>(status) != Status.RELEASED) "?" else episodes.toString()

    @JvmName("getFullEpisodesExt")
    fun Int.getFullEpisodes(status: String? = null): String = getFullEpisodes(this, status)

    // The day of the next episode without the year; null when none is announced.
    fun getNextEpisode(nextEpisodeAt: Any?): String? = toDate(nextEpisodeAt)?.let { convertDate(it, false) }

    @JvmName("getNextEpisodeExt")
    fun Any?.getNextEpisode(): String? = getNextEpisode(this)

    /**
     * An unknown raw status becomes the first WatchStatus constant rather than an error.
     */
    fun getWatchStatus(rawValue: String, linkedType: LinkedType): StringResource =
        linkedType.getWatchStatusTitle(Enum.fromValue<WatchStatus>(rawValue))

    @JvmName("getWatchStatusExt")
    fun String.getWatchStatus(linkedType: LinkedType): StringResource = getWatchStatus(this, linkedType)
}
