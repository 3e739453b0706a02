/*
 * Holds five fixed item bodies for the library screens' lazy lists. Each reads only shared
 * padding values and string resources. Four of them draw a
 * localized message with Small, and one draws a section label. The two hints stack their padding
 * and allow more lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.R

/**
 * Uses the standard row padding. It allows up to four lines, so a long translation wraps
 * instead of being cut after one line.
 */
@Composable
internal fun NoBooksFound() {
        Small(
            text = stringResource(R.string.no_books_found),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 4,
        )
}

@Composable
internal fun OnTheDrive() {
        SectionLabel(stringResource(R.string.on_the_drive))
}

/**
 * The two padding calls add together. The text is inset horizontally by rowPadH and gets 8 dp
 * above and 4 dp below, instead of rowPadV.
 */
@Composable
internal fun LibraryFoldersHint() = ScreenHint(R.string.library_folders_hint, maxLines = 10)

/**
 * Uses the same padding as the folders hint but allows up to twelve lines before the text is
 * truncated.
 */
@Composable
internal fun sendingHint() = ScreenHint(R.string.send_to_library_hint, maxLines = 12)

/** A screen's hint text under its title, inset by rowPadH with 8 dp above and 4 dp below. */
@Composable
private fun ScreenHint(text: Int, maxLines: Int) {
    Small(
        text = stringResource(text),
        modifier = Modifier
            .padding(horizontal = rowPadH)
            .padding(top = 8.dp, bottom = 4.dp),
        maxLines = maxLines,
    )
}

/**
 * Capped at one line, so this message row keeps a single line's height.
 */
@Composable
internal fun sendingProgress() {
        Small(
            text = stringResource(R.string.sending_book),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 1,
        )
}
