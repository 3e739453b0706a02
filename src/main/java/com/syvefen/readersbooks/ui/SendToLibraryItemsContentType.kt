/*
 * Maps a list index to the content type that contentType gives for that folder string.
 */
package com.syvefen.readersbooks.ui

class SendToLibraryItemsContentType(
private val contentType: (String) -> Any?,
private val items: List<String>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
