package com.syvefen.readersbooks.remote

import java.io.File

/**
 * A remote book store, browsed folder by folder.
 */
interface Remote {
    /** Top-level folders to show as the initial roots. */
    suspend fun roots(): List<String>

    /** Folders and books directly inside [folder]. */
    suspend fun list(folder: String): Listing

    /** Download [book] to [dest]. */
    suspend fun download(book: RemoteBook, dest: File)

    /** The remote path for the book [name] inside [folder]. */
    fun fileRef(folder: String, name: String): String

    /** The ref of the folder at [path]. */
    fun folderRef(path: String): String

    /** Whether [ref] (a file or folder) exists. */
    suspend fun exists(ref: String): Boolean

    /** Write [file] to the remote entry [ref]. */
    suspend fun upload(ref: String, file: File)

    /** Every book in the store in one flat list, or null if the store can't list it all at once. */
    suspend fun listAll(): List<RemoteBook>? = null

    /**
     * Read up to [length] bytes of [ref] starting at [start], returning the slice and the total
     * file size — or null when the store can't give ranges.
     */
    suspend fun readRange(ref: String, start: Long?, length: Int, size: Long): Pair<ByteArray, Long>? = null

    /** Path part of a ref, for display. */
    fun folderPath(ref: String): String
}
