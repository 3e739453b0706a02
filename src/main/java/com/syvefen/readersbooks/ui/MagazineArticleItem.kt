/*
 * Renders one magazine article's category as a single-line, start-aligned, upper-case Small label,
 * used as item content in a lazy list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.syvefen.readersbooks.books.Magazine

/** `item { }` content showing an article's category as an upper-case `Small` label. */
private class MagazineArticleItem(private val article: Magazine.Article) {
    @Composable
    operator fun invoke() {
        // Top padding is 0.9 times rowPadV, while bottom is a fixed 2.dp; with a rowPadV of 10.dp
        // that gives 9.dp above and 2.dp below.
        Small(
            article.category.uppercase(),
            Modifier.padding(
                start = rowPadH,
                top = rowPadV * 0.9f,
                end = rowPadH,
                bottom = 2.dp
            ),
            maxLines = 1,
            align = TextAlign.Start
        )
    }
}
