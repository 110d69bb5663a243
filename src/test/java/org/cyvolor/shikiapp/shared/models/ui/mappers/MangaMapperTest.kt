/*
 * Runs one manga response through both mapper flavours for two raw kinds and checks every result
 * against the same expectations. Each raw kind is paired with the Kind it should map to and its
 * label resource: light_novel gives LIGHT_NOVEL with the ranobe text, and manga gives MANGA with
 * the manga text.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.emptyFlow
import org.cyvolor.shikiapp.generated.shikiapp.MangaExtraQuery
import org.cyvolor.shikiapp.generated.shikiapp.MangaMainQuery
import org.cyvolor.shikiapp.shared.models.ui.Publisher
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.text_manga
import shikiapp.composeapp.generated.resources.text_ranobe
import org.cyvolor.shikiapp.generated.darkshiki.MangaExtraQuery as DarkExtraQuery
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.MangaMapper as DarkMapper

@RunWith(AndroidJUnit4::class)
class MangaMapperTest {
    @Test
    fun bothFlavoursLabelKindStatusPublisherRateAndMainCharacters() = listOf(
        "light_novel" to (Kind.LIGHT_NOVEL to Res.string.text_ranobe),
        "manga" to (Kind.MANGA to Res.string.text_manga)
    ).forEach { (raw, expected) ->
        val main = MangaMainQuery("2").parse(
            """{"manga":{"id":"2","name":"N","url":"/mangas/2","kind":"$raw","status":"ongoing","chapters":10,
            "volumes":2,"publishers":[{"id":"p","name":"Pub"}],
            "userRate":{"id":"8","chapters":4,"episodes":0,"rewatches":0,"score":7,"status":"planned","volumes":1}}}"""
        ).manga!!
        // The extra response only carries the character roles.
        val extra = """{"manga":{"characterRoles":$characterRoles}}"""
        listOf(
            MangaMapper.create(main, MangaExtraQuery("2").parse(extra).manga!!, noFranchise, emptyList(), emptyFlow(), true),
            DarkMapper.create(main, DarkExtraQuery("2").parse(extra).manga!!, noFranchise, emptyList(), emptyFlow(), true)
        ).forEach { manga ->
            assertEquals(expected.first, manga.kindEnum)
            assertEquals(expected.first.title, manga.kindString)
            // kindTitle is the resource paired with the raw kind, e.g. light_novel is labelled
            // with text_ranobe.
            assertEquals(expected.second, manga.kindTitle)
            assertEquals(Status.ONGOING.mangaTitle, manga.status)
            assertTrue(manga.isOngoing)
            assertEquals("N", manga.title)
            assertEquals(Publisher("p", "Pub"), manga.publisher)
            // create gets true as its last argument here, and favoured comes out as Success(true).
            assertEquals(AsyncData.Success(true), manga.favoured)
            val rate = manga.userRate.value!!
            // The rate id becomes the Long 8, the content id is the manga id "2", and a score of 7
            // is shown as "7", unlike the "-" shown for 0.
            assertEquals(listOf(8L, "2", "7"), listOf(rate.id, rate.contentId, rate.scoreString))
            // Only the character with the English role Main counts as a main character.
            assertEquals(listOf("10"), manga.charactersMain.map { it.id })
        }
    }
}
