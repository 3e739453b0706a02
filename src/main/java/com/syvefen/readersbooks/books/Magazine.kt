/*
 * Lists a magazine's articles, each with a chapter number, category, title and optional author and
 * image.
 */
package com.syvefen.readersbooks.books

/**
 * A magazine as the list of its articles.
 */
class Magazine(val articles: List<Article>) {
    class Article(
        val chapter: Int,
        val category: String,
        val title: String,
        val author: String?,
        val image: String?
    )
}
