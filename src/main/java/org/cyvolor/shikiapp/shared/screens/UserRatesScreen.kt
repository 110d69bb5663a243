/*
 * Shows the signed-in user's anime or manga rate lists as one pager page per WatchStatus, with a
 * scrollable tab row, sort chips and a search bar on top. UserRates collects the view model's
 * flows (response, orderState, rates, newRate, type, search) and renders one of several screens
 * chosen by the response. UserRateList picks a list or an adaptive grid by window size and fills
 * it with UserRateCard items, each holding a Progress block. Taps, long presses and the increment
 * button call back into the view model. Its UI events come back either as toasts or as
 * UserRateState updates that drive the per-card spinners. The edit dialog sits outside the
 * response switch and opens whenever the view model sets showEditDialog.
 */
package org.cyvolor.shikiapp.shared.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme as Theme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.shared.models.states.SortingState
import org.cyvolor.shikiapp.shared.models.states.UserRateState
import org.cyvolor.shikiapp.shared.models.states.UserRateUiEvent
import org.cyvolor.shikiapp.shared.models.states.rememberRateState
import org.cyvolor.shikiapp.shared.models.ui.UserRate
import org.cyvolor.shikiapp.shared.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.shared.network.response.RatesResponse
import org.cyvolor.shikiapp.shared.ui.templates.AnimatedAsyncImage
import org.cyvolor.shikiapp.shared.ui.templates.DialogEditRate
import org.cyvolor.shikiapp.shared.ui.templates.ErrorScreen
import org.cyvolor.shikiapp.shared.ui.templates.LoadingScreen
import org.cyvolor.shikiapp.shared.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.shared.ui.templates.ScaffoldSearchBar
import org.cyvolor.shikiapp.shared.ui.templates.VectorIcon
import org.cyvolor.shikiapp.shared.utils.enums.LinkedType
import org.cyvolor.shikiapp.shared.utils.enums.OrderDirection
import org.cyvolor.shikiapp.shared.utils.enums.OrderRates
import org.cyvolor.shikiapp.shared.utils.enums.WatchStatus
import org.cyvolor.shikiapp.shared.utils.enums.WindowSize
import org.cyvolor.shikiapp.shared.utils.extensions.pairwise
import org.cyvolor.shikiapp.shared.utils.navigation.Screen
import org.cyvolor.shikiapp.shared.utils.rememberToastState
import org.cyvolor.shikiapp.shared.utils.ui.IWindowSize
import org.cyvolor.shikiapp.shared.utils.ui.rememberWindowSize
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.label_login
import shikiapp.composeapp.generated.resources.text_empty
import shikiapp.composeapp.generated.resources.text_episodes
import shikiapp.composeapp.generated.resources.text_login_to_modify_lists
import shikiapp.composeapp.generated.resources.text_profile_closed
import shikiapp.composeapp.generated.resources.text_rate_chapters
import shikiapp.composeapp.generated.resources.vector_arrow_down
import shikiapp.composeapp.generated.resources.vector_arrow_up
import shikiapp.composeapp.generated.resources.vector_manga
import shikiapp.composeapp.generated.resources.vector_movie
import shikiapp.composeapp.generated.resources.vector_no_profile
import shikiapp.composeapp.generated.resources.vector_plus
import shikiapp.composeapp.generated.resources.vector_star

/**
 * Entry composable for the rates screen. It reads all state from UserRateViewModel and keeps only
 * UI-local state here: the pager, a scroll state per page, toast and rate state. Every user action
 * goes back through view model methods, so recomposition follows the collected flows.
 */
@Composable
fun UserRates(
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit
) {

    val windowSize = rememberWindowSize()
    val toastState = rememberToastState()

    // The factory lambda runs only when no UserRateViewModel exists yet for the current owner, so
    // the saved state handle is created once and reused across recompositions.
    val viewModel = viewModel<UserRateViewModel> {
        UserRateViewModel(createSavedStateHandle())
    }

    val response by viewModel.response.collectAsStateWithLifecycle()
    val sorting by viewModel.orderState.collectAsStateWithLifecycle()

    val scope = rememberCoroutineScope()
    // The page count equals the number of WatchStatus entries, so a page index and a status
    // ordinal are interchangeable; the tabs and the rates lookup below both rely on this.
    val pagerState = rememberPagerState { WatchStatus.entries.size }
    // Each status page gets its own list and grid state so every page keeps its own scroll
    // position. The remember calls run in a fixed loop over the enum, so their positional identity
    // stays stable between compositions.
    val listState = WatchStatus.entries.map { rememberLazyListState() }
    val gridState = WatchStatus.entries.map { rememberLazyGridState() }

    val rateState = rememberRateState()

    val rates by viewModel.rates.collectAsStateWithLifecycle()
    val newRate by viewModel.newRate.collectAsStateWithLifecycle()
    val type by viewModel.type.collectAsStateWithLifecycle()
    val search by viewModel.search.collectAsStateWithLifecycle()

    // Switching between anime and manga returns the pager to the first status page.
    LaunchedEffect(type) {
        pagerState.requestScrollToPage(0)
    }
    // pairwise yields previous and current sorting values, and a scroll reset happens only when
    // they differ. Only the visible page is reset; other pages keep their offsets. Both the list
    // and the grid state are reset because which one is on screen depends on the window size.
    LaunchedEffect(Unit) {
        snapshotFlow { sorting }
            .pairwise()
            .collectLatest { (previous, current) ->
                if (previous != current) {
                    listState[pagerState.currentPage].requestScrollToItem(0)
                    gridState[pagerState.currentPage].requestScrollToItem(0)
                }
            }
    }
    // Error events become toasts and every other event is handed to rateState, which marks cards
    // as incrementing or editing. With collectLatest, a new event cancels any handling of the
    // previous one that is still suspended.
    LaunchedEffect(viewModel.rateUiEvent) {
        viewModel.rateUiEvent.collectLatest { event ->
            when (event) {
                is UserRateUiEvent.Error -> toastState.show(event.message)
                else -> rateState.onEvent(event)
            }
        }
    }

    // Unlogged and Error replace the whole screen. Every other response is drawn inside the search
    // scaffold. When editable is true, takeUnless passes a null onBack to the error screen.
    when (response) {
        RatesResponse.Unlogged -> UnloggedScreen(onNavigate)
        RatesResponse.Error -> ErrorScreen(
            loadData = viewModel::loadRates,
            onBack = onBack.takeUnless { viewModel.editable }
        )
        else -> {
            // The back icon appears only when the screen is not editable, and the anime/manga
            // toggles appear only when it is.
            ScaffoldSearchBar(
                search = search,
                onValueChange = viewModel::setSearch,
                onBack = { if (!viewModel.editable) NavigationIcon(onBack) },
                trailingIcon = {
                    if (viewModel.editable) {
                        // The two toggles behave like radio buttons. The new checked value is
                        // ignored and the type is set explicitly, so tapping the already checked
                        // button keeps it checked.
                        FilledIconToggleButton(
                            checked = type == LinkedType.ANIME,
                            onCheckedChange = { viewModel.setLinkedType(LinkedType.ANIME) }
                        ) {
                            VectorIcon(Res.drawable.vector_movie, modifier = Modifier.size(24.dp))
                        }
                        FilledIconToggleButton(
                            checked = type == LinkedType.MANGA,
                            onCheckedChange = { viewModel.setLinkedType(LinkedType.MANGA) }
                        ) {
                            VectorIcon(Res.drawable.vector_manga, modifier = Modifier.size(24.dp))
                        }
                    }
                },
                content = {
                    when (response) {
                        // Loading and NoAccess fill the content area; any other response shows the
                        // tabs, chips and pager.
                        RatesResponse.Loading -> LoadingScreen()
                        RatesResponse.NoAccess -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(stringResource(Res.string.text_profile_closed))
                        }
                        else -> Column {
                            // The indicator follows currentPage while each tab's selected flag
                            // uses targetPage, so a tapped tab's label is highlighted as soon as
                            // the animated scroll starts. Tab titles depend on the current type.
                            PrimaryScrollableTabRow(
                                selectedTabIndex = pagerState.currentPage,
                                edgePadding = 8.dp
                            ) {
                                WatchStatus.entries.forEach { watchStatus ->
                                    Tab(
                                        selected = pagerState.targetPage == watchStatus.ordinal,
                                        onClick = { scope.launch { pagerState.animateScrollToPage(watchStatus.ordinal) } },
                                        text = { Text(stringResource(type.getWatchStatusTitle(watchStatus))) }
                                    )
                                }
                            }
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Chips are keyed by enum name so each chip keeps its identity if
                                // the entry order changes.
                                items(OrderRates.entries, key = { it.name }) { order ->
                                    SortChip(
                                        rates = order,
                                        state = sorting,
                                        type = type,
                                        onClick = { viewModel.setOrder(order) }
                                    )
                                }
                            }
                            // The page index maps back to a status through WatchStatus.entries. A
                            // status missing from the rates map gets an empty list, which
                            // UserRateList shows as the empty message.
                            HorizontalPager(state = pagerState) { page ->
                                UserRateList(
                                    list = rates[WatchStatus.entries[page]] ?: emptyList(),
                                    state = rateState,
                                    listState = listState[page],
                                    gridState = gridState[page],
                                    onGetRate = viewModel::getRate,
                                    type = type,
                                    editable = viewModel.editable,
                                    windowSize = windowSize,
                                    onIncrement = viewModel::incrementUserRate,
                                    onNavigate = onNavigate
                                )
                            }
                        }
                    }
                }
            )
        }
    }
    // The dialog is drawn after the response switch, so it overlays whichever state is on screen.
    // isCreated is always passed as true here.
    if (viewModel.showEditDialog) {
        DialogEditRate(
            newRate = newRate,
            type = type,
            isCreated = true,
            onEvent = viewModel::onEvent,
            update = viewModel::update,
            delete = viewModel::delete,
            onHide = viewModel::toggleDialog
        )
    }
}

/**
 * Login prompt shown when the response is Unlogged; its button navigates to Screen.Profile.
 */
@Composable
private fun UnloggedScreen(
    onNavigate: (Screen) -> Unit
) = Box(
    modifier = Modifier
        .fillMaxSize()
        .padding(
            vertical = 16.dp,
            horizontal = 8.dp
        ),
    contentAlignment = Alignment.Center
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        VectorIcon(
            resource = Res.drawable.vector_no_profile,
            modifier = Modifier.size(96.dp)
        )
        Text(
            text = stringResource(Res.string.text_login_to_modify_lists),
            textAlign = TextAlign.Center,
            style = Theme.typography.bodyLarge
        )
        FilledTonalButton(
            onClick = { onNavigate(Screen.Profile) }
        ) {
            Text(stringResource(Res.string.label_login))
        }
    }
}

/**
 * Progress line for one rate. It uses episodes for anime and chapters for manga, and the total is
 * parsed from a string. For example, 5 watched of "12" gives the text "5 / 12" and a bar at about
 * 0.417. A non-numeric total such as "?" gives "5 / ?" and no bar. A total of "0" gives "5 / 0"
 * with an empty bar, so there is no division by zero.
 */
@Composable
private fun Progress(
    rate: UserRate,
    type: LinkedType,
    editable: Boolean,
    state: UserRateState,
    onIncrement: (Long) -> Unit
) {
    val isIncrementing = state.isIncrementing(rate.id)
    val episodes = if (type == LinkedType.ANIME) rate.episodes else rate.chapters
    val fullEpisodes =
        if (type == LinkedType.ANIME) rate.fullEpisodes.toIntOrNull() else rate.fullChapters.toIntOrNull()

    val textProgress = buildString {
        append(episodes)
        append(" / ")
        append(fullEpisodes ?: "?")
    }
    // Null when the total is unknown, which hides the bar below; zero or negative totals yield 0f
    // instead of dividing.
    val progress = fullEpisodes?.let { if (it > 0) episodes.toFloat() / it else 0f }

    Column {

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(
                    if (type == LinkedType.ANIME) Res.string.text_episodes
                    else Res.string.text_rate_chapters
                ),
                style = Theme.typography.bodySmall
            )
            Text(
                text = textProgress,
                style = Theme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
            )
        }
        Spacer(Modifier.height(4.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The value is clamped because watched can exceed the total; for example, 15 of 12
            // gives 1.25, which is drawn as a full bar.
            progress?.let {
                LinearProgressIndicator(
                    progress = { it.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(CircleShape),
                    drawStopIndicator = {}
                )
            }
            // The increment button is offered only on editable lists and only for rates whose
            // status string equals WATCHING, ignoring case.
            if (
                editable &&
                "WATCHING".equals(rate.status, ignoreCase = true)
            ) {
                // While rateState reports this rate id as incrementing, the button is swapped for
                // a spinner of the same 32dp size, so the row does not jump and the button cannot
                // be tapped again mid-request.
                AnimatedContent(isIncrementing) {
                    if (it) {
                        CircularProgressIndicator(Modifier.size(32.dp))
                    } else {
                        FilledTonalIconButton(
                            modifier = Modifier.size(32.dp),
                            onClick = { onIncrement(rate.id) }
                        ) {
                            VectorIcon(Res.drawable.vector_plus, modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one rate. A tap navigates to the content page through type.navigateTo, and a long press
 * asks the view model for the rate, but only when the list is editable. While the rate is being
 * edited, both gestures are disabled and a centered spinner fades in over the card.
 */
@Composable
private fun UserRateCard(
    rate: UserRate,
    type: LinkedType,
    editable: Boolean,
    state: UserRateState,
    modifier: Modifier = Modifier,
    onGetRate: (UserRate) -> Unit,
    onIncrement: (Long) -> Unit,
    onNavigate: (Screen) -> Unit
) = Box(
    modifier
        .fillMaxWidth(),
    contentAlignment = Alignment.TopStart
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child, the poster. This lets the text
    // column's fillMaxHeight and weighted spacer push Progress down to the poster's bottom edge.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .height(IntrinsicSize.Min)
            .combinedClickable(
                enabled = !state.isEditing(rate.id),
                onLongClick = { if (editable) onGetRate(rate) },
                onClick = { onNavigate(type.navigateTo(rate.contentId)) }
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        AnimatedAsyncImage(
            imageUrl = rate.poster,
            modifier = Modifier
                .width(110.dp)
                .aspectRatio(1 / 1.5f)
                .clip(Theme.shapes.medium)
                .border(0.5.dp, Theme.colorScheme.onSurface, Theme.shapes.medium),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = rate.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = Theme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp
                )
            )

            Spacer(Modifier.height(4.dp))

            Text(
                text = stringResource(rate.kindString),
                style = Theme.typography.bodySmall.copy(color = Theme.colorScheme.onSurfaceVariant)
            )

            Spacer(Modifier.height(8.dp))

            // The star row is shown only for scores above zero, so an unrated entry shows no score
            // at all.
            if (rate.score > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VectorIcon(
                        resource = Res.drawable.vector_star,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFFFC319)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = rate.scoreString,
                        style = Theme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }

            // The weighted spacer takes all leftover height, keeping Progress at the bottom of the
            // column.
            Spacer(Modifier.weight(1f))

            Progress(
                rate = rate,
                type = type,
                editable = editable,
                state = state,
                onIncrement = onIncrement
            )
        }
    }
    // This sits inside the same Box as the row, so the spinner is drawn on top of the card
    // contents.
    AnimatedVisibility(
        visible = state.isEditing(rate.id),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Picks the layout for one status page: a centered empty message for an empty list, a single
 * LazyColumn on compact windows, otherwise an adaptive grid. Both lazy layouts key items by rate
 * id, and Compose rejects duplicate keys, so ids must be unique within a list. The passed list and
 * grid states keep each page's scroll position across page switches.
 */
@Composable
private fun UserRateList(
    list: List<UserRate>,
    state: UserRateState,
    listState: LazyListState,
    gridState: LazyGridState,
    onGetRate: (UserRate) -> Unit,
    type: LinkedType,
    editable: Boolean,
    windowSize: IWindowSize,
    onIncrement: (Long) -> Unit,
    onNavigate: (Screen) -> Unit
) {

    if (list.isEmpty()) Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            stringResource(Res.string.text_empty),
            color = Theme.colorScheme.onSurfaceVariant
        )
    }
    else if (windowSize.isCompact()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            items(
                items = list,
                key = { it.id }
            ) {
                UserRateCard(
                    rate = it,
                    type = type,
                    onGetRate = onGetRate,
                    editable = editable,
                    state = state,
                    onIncrement = onIncrement,
                    onNavigate = onNavigate
                )
            }
        }
    } else {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(
                minSize = when (windowSize.windowSize) {
                    WindowSize.MEDIUM -> 220.dp
                    else -> 300.dp
                }
            ),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(
                items = list,
                key = { it.id }
            ) {
                UserRateCard(
                    rate = it,
                    type = type,
                    editable = editable,
                    state = state,
                    onGetRate = onGetRate,
                    onIncrement = onIncrement,
                    onNavigate = onNavigate
                )
            }
        }
    }
}

/**
 * Sort chip for one OrderRates entry. It is selected when it matches the current order. For manga,
 * it uses titleManga when that is not null and falls back to title otherwise. Only the selected
 * chip shows an arrow, pointing up for ascending and down for descending.
 */
@Composable
private fun SortChip(
    rates: OrderRates,
    state: SortingState,
    type: LinkedType,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = state.order == rates,
        onClick = onClick,
        label = {
            val title = if (type == LinkedType.ANIME) rates.title
            else rates.titleManga ?: rates.title
            Text(stringResource(title))
        },
        leadingIcon = {
            if (state.order == rates) {
                // The when covers both OrderDirection values with no else branch, so a new
                // direction value would have to be handled here before this compiles.
                val icon = when (state.direction) {
                    OrderDirection.ASCENDING -> Res.drawable.vector_arrow_up
                    OrderDirection.DESCENDING -> Res.drawable.vector_arrow_down
                }
                VectorIcon(icon)
            }
        }
    )
}
