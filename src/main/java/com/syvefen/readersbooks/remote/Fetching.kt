package com.syvefen.readersbooks.remote

/** A followed folder's check under way: [done] of [total] new books delivered. */
data class Fetching(val done: Int, val total: Int)
