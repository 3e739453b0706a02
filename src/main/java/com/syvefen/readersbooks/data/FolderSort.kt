/*
 * The orders in which folders can be listed; Prefs stores them by name.
 */
package com.syvefen.readersbooks.data

enum class FolderSort { NAME, NEWEST, COUNT }
