/*
 * Enums for raw server values and UI choices, each carrying the string resource shown for it.
 * Several split their titles by anime or manga. LinkedType picks between a WatchStatus's two
 * titles and builds the detail Screen; Kind maps each kind to a LinkedType; Status and OrderRates
 * keep optional variants. Formatter's lookup matches names case-insensitively and falls back to
 * the first entry, so entry order decides the default.
 */
package org.cyvolor.shikiapp.shared.utils.enums

import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.jetbrains.compose.resources.StringResource
import shikiapp.composeapp.generated.resources.*

enum class LinkedType(val title: StringResource) {
    ANIME(Res.string.text_anime), MANGA(Res.string.text_manga);

    // Any type other than ANIME gets the manga title; with two entries, that means MANGA.
    fun getWatchStatusTitle(ws: WatchStatus): StringResource = if (this == ANIME) ws.animeTitle else ws.mangaTitle

    // Example: ANIME with id "5" gives Screen.Anime("5"), and MANGA gives Screen.Manga("5").
    fun navigateTo(id: String): Screen = if (this == ANIME) Screen.Anime(id) else Screen.Manga(id)
}

/**
 * linkedType defaults to ANIME, so TV through MUSIC are anime kinds and only the last seven pass
 * MANGA. TV is first, so an unmatched raw kind reads as TV in Formatter's lookup.
 */
enum class Kind(val title: StringResource, val linkedType: LinkedType = LinkedType.ANIME) {
    TV(Res.string.kind_tv), MOVIE(Res.string.kind_movie), OVA(Res.string.kind_ova), ONA(Res.string.kind_ona),
    SPECIAL(Res.string.kind_special), MUSIC(Res.string.kind_music),
    MANGA(Res.string.kind_manga, LinkedType.MANGA), MANHWA(Res.string.kind_manhwa, LinkedType.MANGA),
    MANHUA(Res.string.kind_manhua, LinkedType.MANGA), ONE_SHOT(Res.string.kind_one_shot, LinkedType.MANGA),
    DOUJIN(Res.string.kind_doujin, LinkedType.MANGA), LIGHT_NOVEL(Res.string.kind_light_novel, LinkedType.MANGA),
    NOVEL(Res.string.kind_novel, LinkedType.MANGA)
}

// Anime have no paused or discontinued state: their animeTitle is null, like UNKNOWN's.
enum class Status(val animeTitle: StringResource?, val mangaTitle: StringResource) {
    /**
     * UNKNOWN is the first entry, so an unmatched raw status lands here in Formatter's lookup.
     */
    UNKNOWN(null, Res.string.text_unknown),
    ANONS(Res.string.status_anons_anime, Res.string.status_anons_manga),
    ONGOING(Res.string.status_ongoing_anime, Res.string.status_ongoing_manga),
    RELEASED(Res.string.status_released_anime, Res.string.status_released_manga),
    PAUSED(null, Res.string.status_paused_manga),
    DISCONTINUED(null, Res.string.status_discontinued_manga)
}

enum class Rating(val title: StringResource) {
    NONE(Res.string.rating_none), G(Res.string.rating_g), PG(Res.string.rating_pg), PG_13(Res.string.rating_pg_13),
    R(Res.string.rating_r), R_PLUS(Res.string.rating_r_plus), RX(Res.string.rating_rx)
}

enum class Origin(val title: StringResource) {
    UNKNOWN(Res.string.text_unknown), ORIGINAL(Res.string.origin_original), MANGA(Res.string.origin_manga),
    LIGHT_NOVEL(Res.string.origin_light_novel), NOVEL(Res.string.origin_novel), GAME(Res.string.origin_game),
    OTHER(Res.string.origin_other)
}

// OTHER is the lookup fallback but sorts last.
enum class RelationKind(val order: Int, val title: StringResource) {
    /**
     * order, not ordinal, sets the sort: PREQUEL is 1 through ALTERNATIVE at 6, with OTHER at 7.
     */
    OTHER(7, Res.string.relation_other), PREQUEL(1, Res.string.relation_prequel), SEQUEL(2, Res.string.relation_sequel),
    SIDE_STORY(3, Res.string.relation_side_story), SPIN_OFF(4, Res.string.relation_spin_off),
    ADAPTATION(5, Res.string.relation_adaptation), ALTERNATIVE(6, Res.string.relation_alternative)
}

// The kind sets are disjoint: every video falls into one group.
enum class VideoKind(val kinds: Set<String>, val title: StringResource) {
    TRAILERS(setOf("pv"), Res.string.video_kind_trailers), OPENINGS(setOf("op"), Res.string.video_kind_openings),
    ENDINGS(setOf("ed"), Res.string.video_kind_endings), CLIPS(setOf("clip"), Res.string.video_kind_clips),
    OTHER(setOf("other"), Res.string.video_kind_other)
}

enum class WatchStatus(val animeTitle: StringResource, val mangaTitle: StringResource) {
    /**
     * PLANNED is first, so an unmatched raw watch status reads as planned in Formatter's lookup.
     */
    PLANNED(Res.string.watch_status_planned_anime, Res.string.watch_status_planned_manga),
    WATCHING(Res.string.watch_status_watching_anime, Res.string.watch_status_watching_manga),
    REWATCHING(Res.string.watch_status_rewatching_anime, Res.string.watch_status_rewatching_manga),
    COMPLETED(Res.string.watch_status_completed_anime, Res.string.watch_status_completed_manga),
    ON_HOLD(Res.string.watch_status_on_hold_anime, Res.string.watch_status_on_hold_manga),
    DROPPED(Res.string.watch_status_dropped_anime, Res.string.watch_status_dropped_manga)
}

// titleManga replaces title for manga lists where they differ.
enum class OrderRates(val title: StringResource, val titleManga: StringResource? = null) {
    /**
     * Only PROGRESS has a manga title; the others show title in both lists.
     */
    UPDATED(Res.string.order_updated), TITLE(Res.string.order_title), SCORE(Res.string.order_score),
    PROGRESS(Res.string.text_episodes, Res.string.text_rate_chapters)
}

enum class OrderDirection { ASCENDING, DESCENDING }

enum class WindowSize { COMPACT, MEDIUM, EXPANDED }
