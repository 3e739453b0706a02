/*
 * Maps a list index to the key that the key function gives for that folder string.
 */
package com.syvefen.readersbooks.ui

class SendToLibraryItemsKey(
private val key: (String) -> Any,
private val items: List<String>,
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
