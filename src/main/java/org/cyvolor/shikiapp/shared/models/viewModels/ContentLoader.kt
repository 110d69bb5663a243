/*
 * Loads the detail data for an anime or a manga and holds small helpers that the detail ViewModels
 * share. anime and manga start four requests at once, build the UI model with the mapper for the
 * current flavour and return it paired with the topic id. load, edit and toggleFavourite drive a
 * MutableStateFlow of Response. load replaces its value wholesale, while edit and toggleFavourite
 * patch only a loaded value.
 */
package org.cyvolor.shikiapp.shared.models.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.BuildConfig
import org.cyvolor.shikiapp.generated.darkshiki.AnimeExtraQuery
import org.cyvolor.shikiapp.generated.darkshiki.MangaExtraQuery
import org.cyvolor.shikiapp.shared.di.apolloClient
import org.cyvolor.shikiapp.shared.models.ui.Anime
import org.cyvolor.shikiapp.shared.models.data.Work
import org.cyvolor.shikiapp.shared.models.ui.Manga
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.mappers.AnimeMapper
import org.cyvolor.shikiapp.shared.models.ui.mappers.MangaMapper
import org.cyvolor.shikiapp.shared.models.ui.mappers.toContent
import org.cyvolor.shikiapp.shared.network.client.animeExtra
import org.cyvolor.shikiapp.shared.network.client.animeMain
import org.cyvolor.shikiapp.shared.network.client.details
import org.cyvolor.shikiapp.shared.network.client.franchise
import org.cyvolor.shikiapp.shared.network.client.mangaExtra
import org.cyvolor.shikiapp.shared.network.client.mangaMain
import org.cyvolor.shikiapp.shared.network.client.similar
import org.cyvolor.shikiapp.shared.network.response.AsyncData
import org.cyvolor.shikiapp.shared.network.response.Response
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.AnimeMapper as DarkAnimeMapper
import org.cyvolor.shikiapp.shared.models.ui.mappers.dark.MangaMapper as DarkMangaMapper

// The one place the flavour is chosen: the darkshiki extra queries and mappers serve the other build.
// Each title comes with the id of its comment topic.
object ContentLoader {
    /**
     * True for every flavour other than ShikiApp.
     */
    private val dark = BuildConfig.FLAVOR != "ShikiApp"

    /**
     * The requests run concurrently inside coroutineScope. If any of them throws, the others are
     * cancelled and the exception reaches the caller, where load turns it into Error.
     */
    suspend fun anime(id: String): Pair<Anime, Long> = coroutineScope {
        val main = async { animeMain(id) }
        val franchise = async { franchise(LinkedType.ANIME, id) }
        val similar = async { similar(LinkedType.ANIME, id) }
        val details = async { details(LinkedType.ANIME, id) }
        // The topic is awaited first because the comment pager is built from it, and a missing
        // topic id becomes 0. The extra data, from the GraphQL query or animeExtra, is fetched
        // only after main returns. A GraphQL error or a null anime throws.
        val topic = details.await().topicId ?: 0
        (if (dark) DarkAnimeMapper.create(
            main.await(), apolloClient.query(AnimeExtraQuery(id)).execute().dataOrThrow().anime!!, franchise.await(),
            similar.await(), commentPager(topic), details.await().favoured
        ) else AnimeMapper.create(
            main.await(), animeExtra(id), franchise.await(), similar.await(), commentPager(topic), details.await().favoured
        )) to topic
    }

    /**
     * Same shape as anime, with the manga requests, query and mappers.
     */
    suspend fun manga(id: String): Pair<Manga, Long> = coroutineScope {
        val main = async { mangaMain(id) }
        val franchise = async { franchise(LinkedType.MANGA, id) }
        val similar = async { similar(LinkedType.MANGA, id) }
        val details = async { details(LinkedType.MANGA, id) }
        val topic = details.await().topicId ?: 0
        (if (dark) DarkMangaMapper.create(
            main.await(), apolloClient.query(MangaExtraQuery(id)).execute().dataOrThrow().manga!!, franchise.await(),
            similar.await(), commentPager(topic), details.await().favoured
        ) else MangaMapper.create(
            main.await(), mangaExtra(id), franchise.await(), similar.await(), commentPager(topic), details.await().favoured
        )) to topic
    }
}

/**
 * Launches in the receiver scope and returns at once; the result arrives through response.
 */
fun <T> CoroutineScope.load(response: MutableStateFlow<Response<T, Exception>>, block: suspend () -> T) {
    launch {
        // Reset to Loading on every call, so a reload shows progress even after an earlier
        // Success.
        response.value = Response.Loading
        // Any Exception from block becomes Error carrying that exception.
        response.value = try {
            Response.Success(block())
        } catch (e: Exception) {
            Response.Error(e)
        }
    }
}

// The loaded data with one field changed.
fun <T> MutableStateFlow<Response<T, Exception>>.edit(change: T.() -> T) =
    update { if (it is Response.Success) Response.Success(it.data.change()) else it }

// favoured: Loading, then Success(!old) once the server took it (old again if it failed).
fun <T> ViewModel.toggleFavourite(
    response: MutableStateFlow<Response<T, Exception>>,
    favoured: T.() -> AsyncData<Boolean>,
    set: T.(AsyncData<Boolean>) -> T,
    send: suspend (Boolean) -> Unit
) {
    // No request is made when the data is not loaded or its favoured state has no value.
    val old = (response.value as? Response.Success)?.data?.favoured()?.value ?: return
    // Shown as Loading while the request runs.
    response.edit { set(AsyncData.Loading) }
    viewModelScope.launch {
        // For example, when old is true the request sends false. Success stores false, and failure
        // stores true again.
        val new = runCatching { send(!old) }.fold({ !old }, { old })
        response.edit { set(AsyncData.Success(new)) }
    }
}

// A character's or person's works; the role is the relation text.
fun List<Work>.toRelated() = mapNotNull { work ->
    (work.anime ?: work.manga)?.toContent()?.run {
        // Id, title, poster, kind, season and status come from the work's converted content, and a
        // missing score shows as "-".
        Related(id, title, poster, kind, season, score ?: "-", status, work.role, if (work.anime != null) LinkedType.ANIME else LinkedType.MANGA)
    }
}
