/*
 * Wraps onUriPicked as a one-argument callback. The book details, app, settings and state are
 * fixed at construction, and only the picked Uri varies per call.
 */
package com.syvefen.readersbooks.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings

/**
 * Handles the Uri that the user picked.
 */
class UriPickedLambda(
    private val context: Context,
    private val title: String,
    private val author: String,
    private val format: String,
    private val fileName: String,
    private val app: App,
    private val settings: Settings,
    private val state: MutableState<*>
) : Function1<Uri?, Unit> {
    /**
     * The Uri goes last, after the captured values, and a null Uri is forwarded unchanged to
     * onUriPicked.
     */
    override operator fun invoke(uri: Uri?): Unit = onUriPicked(context, title, author, format, fileName, app, settings, state, uri)
}
