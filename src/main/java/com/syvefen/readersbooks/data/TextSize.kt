/*
 * Three fixed text size choices, ordered from smallest to largest.
 */
package com.syvefen.readersbooks.data

enum class TextSize {
    SMALL, MEDIUM, LARGE,
}
