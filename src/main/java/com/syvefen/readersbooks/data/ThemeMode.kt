/*
 * Three theme mode choices, declared with DARK first and SYSTEM last.
 */
package com.syvefen.readersbooks.data

enum class ThemeMode {
    DARK, LIGHT, SYSTEM,
}
