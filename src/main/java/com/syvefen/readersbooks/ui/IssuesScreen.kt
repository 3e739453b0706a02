/*
 * The issues on the phone of one magazine (Screen.Issues(magazine = key), reached from the
 * magazine's card on the shelf) or of one followed folder (Screen.Issues(folder = path), reached
 * from the followed folder's menu on the library home): a count line, then the issues newest
 * first as shelf rows. A tap opens an issue with openBook, a long press its menu.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Magazines
import com.syvefen.readersbooks.remote.Folders

/**
 * The issues of [magazine] (a [Magazines.key]) on the shelf, or, when [magazine] is null, the
 * shelf books that came from [folder] on the drive; newest first either way.
 */
@Composable
fun IssuesScreen(nav: Nav, app: App, magazine: String?, folder: String?) {
    val books by app.library.books.collectAsState()
    val index by app.remote.index.collectAsState()
    val issues = remember(books, index, magazine, folder) {
        when {
            magazine != null -> Magazines.issues(books, magazine)
            folder != null -> {
                val refs = index.books.filter { Folders.under(folder, it.folder) }.map { it.ref }.toSet()
                books.filter { it.source in refs }
                    .sortedWith(compareByDescending<Entry> { Magazines.time(it) }.thenByDescending { it.title })
            }
            else -> emptyList()
        }
    }
    val bookMenu = remember { mutableStateOf<Entry?>(null) }
    val title = when {
        magazine != null -> issues.firstOrNull()?.let { Magazines.name(it.title) } ?: magazine
        else -> folder.orEmpty().substringAfterLast('/').ifEmpty { stringResource(R.string.root_folder) }
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(title, { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
                item("count") { IssuesCountLabel(issues) }
                items(issues.size, key = { issues[it].id }) { IssuesItemContent(issues, magazine, nav, bookMenu, it) }
            }
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        bookMenu.value?.let { IssueMenu(nav, app, it) { bookMenu.value = null } }
    }
}
