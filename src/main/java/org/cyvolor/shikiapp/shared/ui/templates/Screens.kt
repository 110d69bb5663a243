/*
 * Screen-level templates: a response-driven switcher between loading, error and content, the
 * full-size placeholder screens, a back button, and a scaffold whose top bar is a search field.
 * AnimatedScreen maps each Response state to LoadingScreen, to ErrorScreen with the reload
 * callback, or to the caller's content with the loaded data. The comment overload only derives a
 * comment flow from that data and delegates.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.cyvolor.shikiapp.shared.models.ui.Comment
import org.cyvolor.shikiapp.shared.network.response.Response
import org.jetbrains.compose.resources.stringResource
import shikiapp.composeapp.generated.resources.Res
import shikiapp.composeapp.generated.resources.action_back
import shikiapp.composeapp.generated.resources.action_reload
import shikiapp.composeapp.generated.resources.text_search

// Loading, error with retry, or the loaded data; a new Success of the same screen does not animate.
@Composable
fun <T> AnimatedScreen(
    response: Response<T, Throwable>,
    loadData: () -> Unit,
    content: @Composable (T) -> Unit
) = AnimatedContent(response, contentKey = { it::class }) {
    // The error's throwable is not shown; the only action offered is calling loadData again.
    when (it) {
        Response.Loading -> LoadingScreen()
        is Response.Error -> ErrorScreen(loadData)
        is Response.Success -> content(it.data)
    }
}

/**
 * comments is called with the loaded data inside the content lambda, and the resulting flow is
 * passed on together with that data.
 */
@Composable
fun <T> AnimatedScreen(
    response: Response<T, Throwable>,
    loadData: () -> Unit,
    comments: (T) -> Flow<PagingData<Comment>>,
    content: @Composable (T, Flow<PagingData<Comment>>) -> Unit
) = AnimatedScreen(response, loadData) { content(it, comments(it)) }

@Composable
fun ErrorScreen(
    loadData: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null
) = Box(modifier.fillMaxSize()) {
    // The back icon is optional and sits at the box's top start, the default alignment; the reload
    // button is centred either way.
    onBack?.let { NavigationIcon(it) }
    FilledTonalButton(onClick = loadData, modifier = Modifier.align(Alignment.Center)) {
        Text(stringResource(Res.string.action_reload))
    }
}

@Composable
fun LoadingScreen(modifier: Modifier = Modifier) = Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    CircularProgressIndicator()
}

@Composable
fun NavigationIcon(onClick: () -> Unit) = IconButton(onClick = onClick) {
    // The auto-mirrored arrow flips in right-to-left layouts; its description comes from the
    // action_back string.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.action_back))
}

/**
 * The content sits in a Box padded by the scaffold's inner padding, so it starts below the search
 * row.
 */
@Composable
fun ScaffoldSearchBar(
    search: String,
    onValueChange: (String) -> Unit,
    onBack: @Composable () -> Unit = {},
    trailingIcon: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit
) = Scaffold(
    topBar = {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            onBack()
            // weight(1f) gives the field whatever width is left after the back and trailing slots,
            // which are measured first.
            OutlinedTextField(
                value = search,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(Res.string.text_search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true
            )
            trailingIcon()
        }
    }
) { padding ->
    Box(Modifier.padding(padding)) { content() }
}
