/*
 * Turns failures, dates and sort options into display text for the library screens.
 * Errors are sorted first by login rejection, then by the connection exception types in offline,
 * and otherwise shown with their own message. Sort enums map to string resources, and bookOrders
 * builds one menu item per BookSort value.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.data.FolderSort
import com.syvefen.readersbooks.remote.Unauthorized
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * True when the throwable means the host could not be reached at all,
 * as opposed to the server rejecting the request.
 */
fun offline(e: Throwable) =
    e is UnknownHostException || e is ConnectException ||
        e is NoRouteToHostException || e is SocketTimeoutException

/**
 * Message for a failed library listing: wrong login, no connection
 * (see [offline]), or the underlying error.
 */
@Composable
internal fun errorText(e: Throwable): String = when {
    // Checked before offline, so a login rejection always gets the login message.
    e is Unauthorized -> stringResource(R.string.wrong_login)
    offline(e) -> stringResource(R.string.offline_list)
    else -> stringResource(R.string.library_error, e.message ?: e.javaClass.simpleName)
}

/**
 * Message for a failed download: wrong login, no connection (see [offline]),
 * or the underlying error message.
 */
@Composable
internal fun fetchError(e: Throwable): String = when {
    e is Unauthorized -> stringResource(R.string.wrong_login)
    // Offline uses its own download string; other errors fall back to the reader_unsupported text
    // when the message is null, where errorText uses the class name.
    offline(e) -> stringResource(R.string.offline_drive)
    else -> stringResource(R.string.download_failed, e.message ?: stringResource(R.string.reader_unsupported))
}

/** Short readable date starting from epoch millis. */
internal fun dateLabel(millis: Long): String = if (millis == 0L) "" else
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

/**
 * Exhaustive over the enum, so a new FolderSort value needs a label here to compile.
 */
@Composable private fun folderSortLabel(sort: FolderSort) = when (sort) {
    FolderSort.NAME -> stringResource(R.string.sort_name)
    FolderSort.NEWEST -> stringResource(R.string.sort_newest)
    FolderSort.COUNT -> stringResource(R.string.sort_count)
}

@Composable private fun bookSortLabel(sort: BookSort) = when (sort) {
    BookSort.NEWEST -> stringResource(R.string.sort_newest)
    BookSort.OLDEST -> stringResource(R.string.sort_oldest)
    BookSort.NAME -> stringResource(R.string.sort_name)
    BookSort.AUTHOR -> stringResource(R.string.sort_author)
    BookSort.OPENED -> stringResource(R.string.sort_opened)
}

/**
 * Menu order follows BookSort.entries, and each item passes its own value to onSet.
 */
@Composable private fun bookOrders(onSet: (BookSort) -> Unit) = BookSort.entries.map {
    MenuItem(bookSortLabel(it)) { onSet(it) }
}
