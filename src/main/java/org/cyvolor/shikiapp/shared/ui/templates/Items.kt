/*
 * Reusable Compose blocks for media screens: title blocks, posters, grid, circle and list cells,
 * relation cards, chip menus, and a paged content list that switches between list, grid and image
 * layouts. The clickable blocks take a lambda and attach it with Modifier.clickable, and every
 * image goes through AnimatedAsyncImage, either directly or via CircleContentImage. TitleConfig,
 * built by MediaGridItemDefaults.titleConfig, carries the line count, alignment and style into the
 * grid and circle cells. ContentList reads a ContentSource by index and key, and feeds each
 * non-null item into one of those cells.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.cyvolor.shikiapp.shared.models.states.ContentViewType
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.ContentSource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Russian title comes first in large type. English, Japanese and alternative names follow in
 * that order, which differs from the parameter order. Each null name is skipped, so all nulls give
 * an empty column.
 */
@Composable
fun Names(russian: String?, japanese: String?, altName: String? = null, english: String? = null) = Column {
    russian?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
    listOfNotNull(english, japanese, altName).forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
}

/**
 * The fixed 130 dp width with a 2:3 ratio gives a 130 × 195 dp poster. The caller's modifier is
 * applied first, outside the size. clip runs before clickable, so the press ripple keeps the small
 * rounded shape.
 */
@Composable
fun Poster(posterUrl: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop, onClick: () -> Unit) =
    AnimatedAsyncImage(
        posterUrl, modifier.width(130.dp).aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small).clickable(onClick = onClick), contentScale
    )

/**
 * Copies titleMedium with a bold weight rather than changing the theme style.
 */
@Composable
fun ParagraphTitle(title: String, modifier: Modifier = Modifier) =
    Text(title, modifier, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))

/**
 * Full width with an opaque surface background, so rows scrolling under it do not show through
 * when it is pinned as a header. It has vertical padding only.
 */
@Composable
fun TextStickyHeader(text: String) = Text(
    text, Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 8.dp),
    style = MaterialTheme.typography.titleSmall
)

/**
 * Plain holder for how a cell's title is drawn: maximum lines before the ellipsis, alignment and
 * text style.
 */
class TitleConfig(val titleLines: Int, val textAlign: TextAlign, val titleStyle: TextStyle)

object MediaGridItemDefaults {
    // Composable only because its default style reads MaterialTheme.typography, which needs a
    // composition. The defaults are two lines, start alignment and titleSmall.
    @Composable
    fun titleConfig(
        titleLines: Int = 2,
        textAlign: TextAlign = TextAlign.Start,
        titleStyle: TextStyle = MaterialTheme.typography.titleSmall
    ) = TitleConfig(titleLines, textAlign, titleStyle)
}

/**
 * The click covers the whole column, both image and title, while the modifier sizes only the
 * image; ContentList passes full width, a 2:3 ratio and a rounded clip. The title fills the width
 * and ellipsizes after titleConfig.titleLines lines.
 */
@Composable
fun MediaGridItem(
    mainText: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    titleConfig: TitleConfig = MediaGridItemDefaults.titleConfig(),
    onClick: () -> Unit
) = Column(Modifier.clickable(onClick = onClick), Arrangement.spacedBy(4.dp)) {
    AnimatedAsyncImage(imageUrl, modifier, ContentScale.Crop)
    Text(
        mainText, Modifier.fillMaxWidth(), maxLines = titleConfig.titleLines, overflow = TextOverflow.Ellipsis,
        textAlign = titleConfig.textAlign, style = titleConfig.titleStyle
    )
}

/**
 * A 96 dp wide column with an 80 dp circular image centred above the title. Longer titles wrap
 * within 96 dp and stop at titleConfig.titleLines lines with an ellipsis.
 */
@Composable
fun CircleContentItem(title: String, posterUrl: String, titleConfig: TitleConfig, onNavigate: () -> Unit) = Column(
    Modifier.width(96.dp).clickable(onClick = onNavigate), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally
) {
    CircleContentImage(posterUrl, Modifier.size(80.dp))
    Text(
        title, maxLines = titleConfig.titleLines, overflow = TextOverflow.Ellipsis,
        textAlign = titleConfig.textAlign, style = titleConfig.titleStyle
    )
}

/**
 * The year line appears only when year is neither null nor empty; otherwise supportingContent is
 * null and ListItem lays out a row without it. The poster is a 48 dp circle in the leading slot.
 */
@Composable
fun ListContentItem(title: String, posterUrl: String, year: String?, onNavigate: () -> Unit) = ListItem(
    headlineContent = { Text(title) },
    modifier = Modifier.clickable(onClick = onNavigate),
    supportingContent = year?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
    leadingContent = { CircleContentImage(posterUrl, Modifier.size(48.dp)) }
)

/**
 * A 110 dp wide card. The poster fills the width at 2:3, about 165 dp tall, followed by the
 * relation label in primary colour on one line, then the title cut to two lines.
 */
@Composable
fun RelatedCard(title: String, posterUrl: String, relationText: String, onNavigate: () -> Unit) =
    Column(Modifier.width(110.dp).clickable(onClick = onNavigate), Arrangement.spacedBy(4.dp)) {
        AnimatedAsyncImage(
            posterUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small), ContentScale.Crop
        )
        Text(relationText, color = MaterialTheme.colorScheme.primary, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }

/**
 * A null url becomes an empty string before it reaches the loader. Order matters: clip to a
 * circle, then draw the 2 dp primary border on the same circle, then make the clipped area
 * clickable.
 */
@Composable
fun CircleBorderedImage(url: String?, onClick: () -> Unit) = AnimatedAsyncImage(
    url.orEmpty(),
    Modifier.size(96.dp).clip(CircleShape).border(2.dp, MaterialTheme.colorScheme.primary, CircleShape).clickable(onClick = onClick),
    ContentScale.Crop
)

/**
 * One assist chip per item, in list order, labelled with the string resource the mapper picks.
 * FlowRow wraps chips onto new lines with 8 dp horizontal gaps; no vertical spacing is set.
 */
@Composable
fun <T> MenuItems(items: List<T>, titleMapper: (T) -> StringResource, onClick: (T) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { AssistChip({ onClick(it) }, { Text(stringResource(titleMapper(it))) }) }
    }

@Composable
fun ContentList(
    data: ContentSource<BasicContent>,
    viewType: ContentViewType,
    contentPadding: PaddingValues,
    lazyListState: LazyListState,
    lazyGridState: LazyGridState,
    lazyStaggeredGridState: LazyStaggeredGridState,
    isCompactWindow: Boolean,
    onNavigate: (String, BasicContent) -> Unit,
    onOpenImage: (String) -> Unit
) {
    // Compact windows get 3 columns and others get 5. The image grid uses one fewer, so 2 or 4.
    val columns = if (isCompactWindow) 3 else 5
    val spacing = Arrangement.spacedBy(8.dp)
    // Each layout scrolls with its own state object passed in by the caller, so the caller holds
    // each layout's position separately across view switches.
    when (viewType) {
        ContentViewType.LIST -> LazyColumn(state = lazyListState, contentPadding = contentPadding) {
            // Items are keyed by the source's key, and an index whose item is null draws nothing.
            // The list passes no year, so its rows have no supporting line.
            items(data.itemCount, data::key) { i ->
                data[i]?.let { ListContentItem(it.title, it.poster, null) { onNavigate(it.id, it) } }
            }
        }

        // The positional arguments are columns, modifier, state, padding, reverseLayout false,
        // then the same 8 dp spacing for rows and for columns.
        ContentViewType.GRID -> LazyVerticalGrid(GridCells.Fixed(columns), Modifier, lazyGridState, contentPadding, false, spacing, spacing) {
            items(data.itemCount, data::key) { i ->
                data[i]?.let {
                    MediaGridItem(it.title, it.poster, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small)) {
                        onNavigate(it.id, it)
                    }
                }
            }
        }

        // The staggered layout lets each image keep its own height, since images fill the column
        // width with the default Fit scaling. A tap opens the poster URL instead of navigating.
        ContentViewType.IMAGES -> LazyVerticalStaggeredGrid(
            StaggeredGridCells.Fixed(columns - 1), Modifier, lazyStaggeredGridState, contentPadding, false, 8.dp, spacing
        ) {
            items(data.itemCount, data::key) { i ->
                data[i]?.let { AnimatedAsyncImage(it.poster, Modifier.fillMaxWidth().clickable { onOpenImage(it.poster) }) }
            }
        }
    }
}
