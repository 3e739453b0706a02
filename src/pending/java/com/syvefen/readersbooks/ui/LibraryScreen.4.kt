/*
 * Builds the library home list: a section header composable plus an extension that adds three
 * keyed rows to a lazy list. Each row collects its own app state flow, so a change to books or
 * followed folders recomposes only the rows that read it.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import java.util.Locale

@Composable
fun SectionLabel(text: String) {
    Column(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 2.dp)) {
        Rule(Modifier.padding(horizontal = rowPadH))
        // Uppercasing with Locale.ROOT keeps labels the same on every device locale, such as
        // Turkish, where default casing maps "i" differently.
        Small(
            text.uppercase(Locale.ROOT),
            Modifier.padding(horizontal = rowPadH).padding(top = 10.dp),
            maxLines = 1,
            align = TextAlign.Start
        )
    }
}

private fun LazyListScope.homeRows(nav: Nav, app: App, onFollowMenu: (String) -> Unit) {
    // Continue reading: the most recently opened book, if any was opened.
    item("home-continue") {
        val books by app.library.books.collectAsState()
        // Books with opened 0 are never picked. With opened values 0, 5 and 9 the row shows the
        // book at 9. No opened book gives null, and the row is skipped.
        val cur = remember(books) { books.filter { it.opened > 0 }.maxByOrNull { it.opened } }
        if (cur != null) {
            val title = cur.title
            val tail = "${stringResource(R.string.continue_reading)} · ${cur.progress}%"
            // The lambda is remembered per book, so the row gets the same click handler until the
            // book changes.
            val open = remember(nav, cur) { { nav.push(Screen.Book(cur.id)) } }
            TextRow(text = title, small = tail, onClick = open)
        }
    }
    item("home-followed") {
        val folders by app.following.folders.collectAsState()
        Column {
            // Every folder is composed at once inside this single lazy item, not lazily.
            folders.forEach { f ->
                val onFollow = remember(onFollowMenu, f) { { onFollowMenu(f.folder) } }
                FollowedRow(nav, app, f, onFollow)
            }
        }
    }
    item("home-shelf") {
        val books by app.library.books.collectAsState()
        val label = stringResource(R.string.on_this_phone)
        // books.size is passed as the plural quantity and again as the format argument.
        val tail = pluralStringResource(R.plurals.n_books, books.size, books.size)
        val open = remember(nav) { { nav.push(Screen.Shelf) } }
        TextRow(text = label, small = tail, onClick = open)
    }
}
