/*
 * Draws one tappable article in the magazine list, with the title and optional author on the left
 * and an optional thumbnail on the right. The row is filled and its colors are inverted when it is
 * the current article.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.syvefen.readersbooks.books.ImageStore
import com.syvefen.readersbooks.books.Magazine

/** One row in the magazine's article list. */
@Composable
fun LazyItemScope.MagazineArticleRow(
    article: Magazine.Article,
    current: Magazine.Article,
    colors: ReaderColors,
    onOpen: (Magazine.Article) -> Unit,
    images: ImageStore,
    typo: ReaderTypography
) {
    // Selection compares identity, not equality, so only the same instance as current is
    // highlighted and an equal copy is not.
    val selected = article === current
    // When the row is selected the fill takes fg and the text takes bg, which keeps the text
    // readable.
    val fg = if (selected) colors.bg else colors.fg
    val dim = if (selected) colors.bg.copy(alpha = 0.6f) else colors.dim

    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) colors.fg else Color.Transparent)
            .noRippleClickable { onOpen(article) }
            .padding(horizontal = rowPadH, vertical = rowPadV * 0.6f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            // The title wraps to at most three lines, and the author below it to one.
            T(
                article.title,
                size = typo.title,
                color = fg,
                align = TextAlign.Start,
                maxLines = 3
            )
            // Without an author, the column holds only the title.
            article.author?.let { author ->
                Small(
                    author,
                    color = dim,
                    maxLines = 1,
                    align = TextAlign.Start
                )
            }
        }
        // Copying image to a local lets the null check smart-cast it for Thumb, and the 14 dp gap
        // appears only when there is a thumbnail.
        val thumbFile = article.image
        if (thumbFile != null) {
            Spacer(Modifier.width(14.dp))
            Thumb(images, thumbFile)
        }
    }
}
