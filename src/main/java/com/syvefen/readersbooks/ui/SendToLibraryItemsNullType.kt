/*
 * Always returns null, so the folder list items get no content type.
 */
package com.syvefen.readersbooks.ui

/** Default content type for the folder list items: none. */
object SendToLibraryItemsNullType : kotlin.Function1<kotlin.Any?, Nothing?> {
override fun invoke(item: kotlin.Any?): Nothing? = null
}
