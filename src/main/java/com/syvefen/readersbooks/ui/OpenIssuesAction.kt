/*
 * Click action that pushes an Issues screen for key onto nav.
 */
package com.syvefen.readersbooks.ui

private class OpenIssuesAction(
    private val nav: Nav,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Issues(key))
    }
}
