/*
 * Pairs a list of folder names with a list of remote books, both stored as given.
 */
package com.syvefen.readersbooks.remote

class Listing(val folders: List<String>, val books: List<RemoteBook>)
