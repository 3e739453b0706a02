/*
 * A folder listing entry whose name is its path after the last slash.
 */
package com.syvefen.readersbooks.remote

data class Folder(
    val path: String,
    val count: Int,
    val modified: Long = 0L,
    val subfolders: Int = 1,
) {
    val name: String get() = path.substringAfterLast('/')
}
