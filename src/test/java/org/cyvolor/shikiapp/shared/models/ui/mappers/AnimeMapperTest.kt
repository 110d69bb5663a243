/*
 * Checks that the two anime mappers, the default one and the dark one, build the same UI model
 * from the same responses. The main response is parsed once. The shared extra JSON is parsed by
 * each flavour's own generated query. Both results then go through one set of assertions, for an
 * ongoing and a released status.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.emptyFlow
import org.cyvolor.shikiapp.generated.shikiapp.AnimeExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.AnimeMainQuery
import org.cyvolor.shikiapp.shared.models.ui.Anime
import org.cyvolor.shikiapp.shared.utils.ResourceText
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.cyvolor.shikiapp.shared.utils.enums.VideoKind
import org.cyvolor.shikiapp.shared.utils.ui.Formatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.cyvolor.shikiapp.generated.darkshiki.AnimeExtraQuery as DarkExtraQuery
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.AnimeMapper as DarkMapper

@RunWith(AndroidJUnit4::class)
class AnimeMapperTest {
    /**
     * Score 9 and status dropped both have a count of 0, to show that empty buckets are left out.
     */
    private val extra = """{"anime":{"characterRoles":$characterRoles,
        "scoresStats":[{"score":10,"count":5},{"score":9,"count":0},{"score":8,"count":3}],
        "statusesStats":[{"status":"completed","count":2},{"status":"dropped","count":0}]}}"""

    private fun video(url: String, kind: String) = """{"url":"$url","imageUrl":"//$url","kind":"$kind"}"""

    // Both flavours map the same responses.
    private fun mapped(status: String): List<Anime> {
        val main = AnimeMainQuery("1").parse(
            """{"anime":{"id":"1","name":"Name","russian":"Имя","url":"/animes/1","status":"$status",
            "episodes":24,"episodesAired":5,"fandubbers":[],"fansubbers":[],"studios":[],"screenshots":[],
            "videos":[${video("b", "op")},${video("a", "pv")},${video("a", "pv")},${video("c", "ed")}],
            "userRate":{"id":"7","chapters":0,"episodes":3,"rewatches":0,"score":0,"status":"watching","volumes":0}}}"""
        ).anime!!
        return listOf(
            AnimeMapper.create(main, AnimeExtraQuery("1").parse(extra).anime!!, noFranchise, emptyList(), emptyFlow(), true),
            DarkMapper.create(main, DarkExtraQuery("1").parse(extra).anime!!, noFranchise, emptyList(), emptyFlow(), true)
        )
    }

    @Test
    fun ongoingAnimeMapsTitleStatsRateVideosAndCharacters() = mapped("ongoing").forEach { anime ->
        assertEquals("Имя / Name", anime.title)
        // For an ongoing title, the 5 aired episodes are shown against the formatted total of 24.
        assertEquals("5 / " + Formatter.getFullEpisodes(24), anime.episodes)
        assertEquals(Status.ONGOING.animeTitle, anime.status)
        val (scores, statuses) = anime.stats
        // The total is 5 + 0 + 3 = 8. Only scores 10 and 8 keep an entry, because 9 has a count of
        // 0.
        assertEquals(8, scores!!.count)
        assertEquals(listOf("10", "8"), scores.scores.keys.map { (it as ResourceText.StaticString).value })
        // The statuses total 2 + 0 = 2, with one entry left after dropped's 0 is removed.
        assertEquals(2 to 1, statuses!!.count to statuses.scores.size)
        val rate = anime.userRate.value!!
        // The rate id becomes a Long 7, the content id is the anime id "1", and a score of 0 is
        // shown as "-".
        assertEquals(listOf(7L, "1", "-"), listOf(rate.id, rate.contentId, rate.scoreString))
        // Of the four videos given as b, a, a, c, the duplicate a is dropped and the rest come out
        // as a, b, c.
        assertEquals(listOf("a", "b", "c"), anime.video.map { it.url })
        assertEquals(
            mapOf(VideoKind.TRAILERS to listOf("a"), VideoKind.OPENINGS to listOf("b"), VideoKind.ENDINGS to listOf("c")),
            anime.videoGrouped.mapValues { (_, list) -> list.map { it.url } }
        )
        // Only character 10 has the English role Main.
        assertEquals(listOf("10"), anime.charactersMain.map { it.id })
        // A has no russian name and keeps "A", while B shows its russian "Б".
        assertEquals(listOf("A", "Б"), anime.charactersAll.map { it.title })
    }

    @Test
    fun releasedAnimeShowsTheTotalOnBothSides() = mapped("released").forEach {
        // A released title shows 24 on both sides instead of the 5 aired.
        assertEquals("24 / 24", it.episodes)
    }
}
