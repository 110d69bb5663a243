/*
 * Decodes REST JSON into History and Franchise with kotlinx.serialization and checks what their
 * mappers build. Unknown keys are ignored, so the fixtures only carry the fields that matter.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.data.History
import org.cyvolor.shikiapp.shared.utils.enums.Kind
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.RelationKind
import org.cyvolor.shikiapp.shared.utils.ui.Formatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RestMapperTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun historyTakesTheTargetOrFallsBack() {
        val at = "2024-01-02T03:04:05.000+03:00"
        // The second entry has a null description and a null target, to check the fallbacks.
        val (watched, bare) = json.decodeFromString<List<History>>(
            """[{"id":1,"description":"<b>Просмотрено</b>","created_at":"$at","target":{"id":5,"name":"N",
            "russian":"","image":{"original":"/x.jpg"},"kind":"movie","score":"8.1","status":"released","aired_on":null}},
            {"id":2,"description":null,"created_at":"$at","target":null}]"""
        ).map { it.mapper() }
        val date = Formatter.convertDate(at)
        // With an empty russian name the title is "N". The bold tags are gone from the description
        // text, and "movie" maps to Kind.MOVIE.
        assertEquals(
            listOf("1", "N", "/x.jpg", "5", "Просмотрено", date, Kind.MOVIE),
            with(watched) { listOf(id, title, image, targetId, description.text, date, kind) }
        )
        // With no target, the text fields are empty, the target id is null and the kind falls back
        // to TV.
        assertEquals(
            listOf("2", "", "", null, "", date, Kind.TV),
            with(bare) { listOf(id, title, image, targetId, description.text, date, kind) }
        )
    }

    @Test
    fun franchiseKeepsTheCurrentEntrysLinksInRelationOrder() {
        fun link(source: Int, target: Int, relation: String) =
            """{"source_id":$source,"target_id":$target,"relation":"$relation"}"""
        fun node(id: Int, url: String) =
            """{"id":$id,"name":"N$id","image_url":null,"url":"$url","year":2020,"kind":"tv"}"""
        // Links 1→2 sequel, 1→3 other and 1→4 prequel leave the current entry 1. The 2→1 prequel
        // does not, and it is dropped.
        val map = json.decodeFromString<Franchise>(
            """{"current_id":1,"links":[${link(1, 2, "sequel")},${link(1, 3, "other")},${link(1, 4, "prequel")},
            ${link(2, 1, "prequel")}],"nodes":[${node(2, "/animes/2")},${node(3, "/mangas/3")},${node(4, "/animes/4")}]}"""
        ).toMappedList()
        // Groups come out as prequel, sequel, other, whatever the order of the input links.
        assertEquals(listOf(RelationKind.PREQUEL, RelationKind.SEQUEL, RelationKind.OTHER), map.keys.toList())
        assertEquals(
            listOf("4" to LinkedType.ANIME, "2" to LinkedType.ANIME, "3" to LinkedType.MANGA),
            map.values.flatten().map { it.id to it.type }
        )
    }
}
