/*
 * Click action that pushes the screen for this periodical, identified by its key.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.remote.Periodical

internal class OpenPeriodical(private val nav: Nav, private val periodical: Periodical) : () -> Unit {

    override fun invoke() = nav.push(Screen.Periodical(periodical.key))
}
