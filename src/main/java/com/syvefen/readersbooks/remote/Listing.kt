/*
 * Pairs the refs (absolute URLs) of a folder's subfolders with the remote books in it, both
 * stored as given.
 */
package com.syvefen.readersbooks.remote

class Listing(val folders: List<String>, val books: List<RemoteBook>)
