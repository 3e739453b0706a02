/*
 * A declaration together with its cascade priority and its source order.
 */
package com.syvefen.readersbooks.books

internal class PrioritizedDecl(val priority: Int, val order: Int, val decl: Css.Decl)
