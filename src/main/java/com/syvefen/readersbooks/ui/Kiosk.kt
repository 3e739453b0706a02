/*
 * Draws a bundle as a card in the style of a newspaper front page. IssueCard gets the bundle's
 * FrontPage from app.fronts: it uses the copy already at hand, or fetches one after a pause.
 * FrontPicture loads each picture the same way, keyed by the page key and a picture id: "c" for
 * the cover, "0" for the lead and the index for thumbnails. Headline sets every headline. The card
 * and each of its titles pass one interaction source to pressable, and rowSurface is also built
 * from that source.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.FrontPage
import com.syvefen.readersbooks.remote.RemoteBook

import kotlinx.coroutines.delay

/**
 * A headline in the Literata serif, bold or regular, ellipsized once it
 * runs past its line limit.
 */
@Composable
private fun Headline(
    text: String,
    size: TextUnit,
    bold: Boolean,
    maxLines: Int,
    modifier: Modifier = Modifier,
) {
    val colors = LocalColors.current
    // Line height grows with size, so an 18 sp headline gets a line about 21.96 sp tall.
    BasicText(
        text = text,
        modifier = modifier,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
            color = colors.fg,
            fontFamily = literataFamily,
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = size * 1.22f,
        ),
    )
}

/** An article picture on a rule-coloured placeholder: shown at once when already
 *  at hand, otherwise loaded once the picture is composed. */
@Composable
private fun FrontPicture(app: App, page: FrontPage, which: String, modifier: Modifier) {
    val colors = LocalColors.current
    // The state is keyed on page key and picture id, so a different page or picture starts again
    // from whatever peekPicture already has at hand; null means nothing yet.
    val bitmap = remember(page.key, which) { mutableStateOf(app.fronts.peekPicture(page, which)) }
    // Runs again only when the same keys change, and fetches only when the peek missed; if picture
    // also yields null, the placeholder stays.
    LaunchedEffect(page.key, which) {
        if (bitmap.value == null) bitmap.value = app.fronts.picture(page, which)
    }
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(colors.rule),
        contentAlignment = Alignment.TopStart,
    ) {
        // Until a bitmap exists, the clipped box shows only the rule colour; once loaded, the
        // image fills and crops to the box's own aspect.
        bitmap.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * A bundle shown as its front page: the masthead and line, the cover when there
 * is one, then each article's title; tapping a title opens that article.
 */
@Composable
fun IssueCard(
    app: App,
    s: Settings,
    b: RemoteBook,
    masthead: String,
    line: String,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onArticle: (String, String?) -> Unit,
) {
    val typography = LocalTypo.current
    // Starts from the cached page; a change of ref, size or modified restarts the producer. If the
    // card leaves composition within the 300 ms pause, the producer is cancelled and nothing is
    // fetched.
    val page = produceState(app.fronts.peek(b), b.ref, b.size, b.modified) {
        // Only fetch when nothing is at hand yet, after a short pause.
        if (value == null) {
            delay(300)
            value = app.fronts.page(s, b)
        }
    }
    // Remembered once per card, so every title's presses feed the same source as the card itself.
    val source = remember { MutableInteractionSource() }
    Column(
        Modifier.fillMaxWidth()
            .tileCard(rowSurface(source), 6.dp)
            .pressable(onClick, onLongPress, source)
            .padding(horizontal = rowInset(), vertical = rowPadV * 0.8f),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The masthead is set at 95% of tile size and may wrap to two lines before ellipsizing.
        Headline(masthead, typography.tile * 0.95f, bold = true, maxLines = 2)
        // An empty line is left out entirely rather than drawn as a blank row.
        if (line.isNotEmpty()) Small(line, maxLines = 1, align = TextAlign.Start)
        val front = page.value
        // While the page is null, the card shows only masthead and line.
        if (front != null) {
            if (front.cover) {
                Spacer(Modifier.height(12.dp))
                // The cover is 60% of the card width, capped at 320 dp, with aspect 0.76, so a 320
                // dp cover stands about 421 dp tall.
                FrontPicture(
                    app, front, "c",
                    Modifier
                        .fillMaxWidth(0.6f)
                        .widthIn(max = 320.dp)
                        .aspectRatio(0.76f),
                )
            }
            // Titles, pictures and paths are read by the same index; getOrNull treats a shorter
            // list as no picture or no path, and an empty path is passed on as null.
            front.titles.forEachIndexed { index, article ->
                val pictured = front.pictures.getOrNull(index) == true
                val open = {
                    onArticle(article, front.paths.getOrNull(index)?.takeIf { path -> path.isNotEmpty() })
                }
                // Each title opens its own article on tap, while a long press still does the
                // card's long-press action.
                val pressTitle = Modifier.pressable(open, onLongPress, source)
                // The lead layout is used only for index 0 on a page without a cover; with a
                // cover, every title gets a row.
                if (index == 0 && !front.cover) {
                    // Without a cover, the first article leads with a wide picture
                    // and a larger headline.
                    Spacer(Modifier.height(12.dp))
                    Column(
                        pressTitle,
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        if (pictured) {
                            // The lead picture is 16:9 and capped at 620 dp wide, so at full cap
                            // it is 348.75 dp tall.
                            FrontPicture(
                                app, front, "0",
                                Modifier
                                    .fillMaxWidth()
                                    .widthIn(max = 620.dp)
                                    .aspectRatio(16f / 9f),
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                        Headline(article, typography.title, bold = true, maxLines = 4, modifier = Modifier.fillMaxWidth())
                    }
                } else {
                    Row(
                        pressTitle.padding(top = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Thumbnails are 92 by 69 dp, a 4:3 frame.
                        if (pictured) {
                            // A small thumbnail beside the headline.
                            FrontPicture(
                                app, front, index.toString(),
                                Modifier.size(92.dp, 69.dp),
                            )
                            Spacer(Modifier.width(14.dp))
                        }
                        // weight(1f) gives the headline whatever width the thumbnail and spacer
                        // leave, or the full row without a picture.
                        Headline(article, typography.small * 1.18f, bold = false, maxLines = 3, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
    // Without tiles, a rule drawn after the card separates it from the next row.
    if (!LocalColors.current.tiles) Rule(Modifier.padding(horizontal = rowPadH))
}
