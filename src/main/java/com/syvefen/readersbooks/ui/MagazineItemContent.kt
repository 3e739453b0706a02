/*
 * Renders one row of a lazy magazine contents list, where each item pairs a kind with an index
 * into articles. A heading row reads only the category of the article at that index. Any other row
 * becomes a clickable tile that turns accent-coloured for the current article, showing title,
 * optional author and optional thumbnail.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.syvefen.readersbooks.books.ImageStore
import com.syvefen.readersbooks.books.Magazine

/** One row of the magazine contents: a section heading (kind "s") or an article that opens on click. */
@Composable
fun LazyItemScope.MagazineItemContent(
index: Int,
items: List<Pair<String, Int>>,
articles: List<Magazine.Article>,
current: Magazine.Article?,
colors: ReaderColors,
onOpen: (Magazine.Article) -> Unit,
withPictures: Boolean,
images: ImageStore,
typo: ReaderTypography,
) {
// The Int is an index into articles for both kinds, so it must lie within that list or the lookup
// throws.
val (kind, id) = items[index]
if (kind == "s") {
Small(
articles[id].category.uppercase(),
Modifier
.fillMaxWidth()
.padding(start = rowPadH, top = rowPadV * 0.9f, end = rowPadH, bottom = 2.dp),
maxLines = 1,
align = TextAlign.Start,
)
return
}
val article = articles[id]
// Identity, not equality, picks the highlight, so only the very object held as current is marked,
// and a null current marks no row.
val isCurrent = article === current
val titleColor = if (isCurrent) colors.onAccent else colors.fg
val metaColor = if (isCurrent) colors.onAccent.copy(alpha = 0.6f) else colors.dim
// One remembered interaction source feeds both rowSurface and clickable, so the tile's surface
// follows this row's own presses, while the null indication draws no default ripple.
val interaction = remember { MutableInteractionSource() }
val surface = rowSurface(interaction, isCurrent)
Row(
Modifier
.fillMaxWidth()
.tileCard(surface)
.background(if (isCurrent) colors.accent else Color.Transparent)
.clickable(interaction, null, onClick = { onOpen(article) })
.padding(horizontal = rowInset(), vertical = rowPadV * 0.6f),
verticalAlignment = Alignment.CenterVertically,
) {
Column(modifier = Modifier.weight(1f)) {
T(article.title, size = typo.title, color = titleColor, align = TextAlign.Start, maxLines = 3)
if (article.author != null) Small(article.author, color = metaColor, maxLines = 1, align = TextAlign.Start)
}
if (withPictures && article.image != null) {
Spacer(Modifier.width(14.dp))
Thumb(images, article.image)
}
}
}
