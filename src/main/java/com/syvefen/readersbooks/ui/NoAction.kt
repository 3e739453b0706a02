/*
 * A do-nothing action, usable wherever a () -> Unit is required.
 */
package com.syvefen.readersbooks.ui

internal object NoAction : () -> Unit {

    override fun invoke() = Unit
}
