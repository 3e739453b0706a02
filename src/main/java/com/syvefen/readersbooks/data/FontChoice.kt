/*
 * The typefaces the reader offers; Prefs stores them by name.
 */
package com.syvefen.readersbooks.data

enum class FontChoice { SERIF, SANS, MONO }
