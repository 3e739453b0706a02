/*
 * Lays out the news screen: a title bar, a scrolling list of periodicals each with a send button,
 * and an optional text menu. Sending is handed to sendToLibrary along with the caller's pending
 * and failed states. A periodical whose key is in pending has its button disabled, and a non-null
 * failed value adds an error line above the list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Periodical
import kotlinx.coroutines.CoroutineScope

@Composable
fun NewsScreenContent(
    toggle: List<MenuItem>,
    nav: Nav,
    periodicals: List<Periodical>,
    looking: String,
    settings: State<Settings>,
    app: App,
    pending: State<List<String>>,
    scope: CoroutineScope,
    menu: MutableState<Boolean>,
    failed: MutableState<Throwable?>,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle(
            stringResource(R.string.news),
            onBack = { nav.pop() },
            menuLabel = "⋯",
            onMenu = { menu.value = true },
        )
        // weight(1f) gives the list all the height left between the title bar and the
        // navigation-bar spacer, so the list scrolls rather than pushing the spacer off screen.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
            item {
                // The item is always emitted but draws the looking text only while periodicals is
                // empty: an empty list shows it, and a single entry hides it.
                if (periodicals.isEmpty()) Small(looking, Modifier.padding(horizontal = rowPadH, vertical = rowPadV))
            }
            // Falls back to the exception's class simple name when the message is null, so the
            // line is never blank.
            failed.value?.let { e -> item { Small(e.message ?: e.javaClass.simpleName, Modifier.padding(horizontal = rowPadH, vertical = rowPadV)) } }
            // Periodical.key must be unique within the list for Compose, and the same key is what
            // pending is checked against.
            items(periodicals, key = { it.key }) { p ->
                ListItem(
                    headlineContent = { Text(p.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                    trailingContent = {
                        Button(enabled = p.key !in pending.value, onClick = {
                            sendToLibrary(scope, pending, failed, app, nav, p, settings)
                        }) { Text(stringResource(R.string.send_to_library)) }
                    },
                )
            }
        }
        // An empty box sized by the navigation-bar inset keeps the last rows clear of the system
        // bar.
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
    }
    // Shows the caller's toggle items plus a Search entry that pushes Screen.Search, and
    // dismissing the menu sets menu back to false.
    if (menu.value) TextMenu(stringResource(R.string.news), toggle, { menu.value = false }, listOf(MenuItem(stringResource(R.string.search)) { nav.push(Screen.Search) }))
}
