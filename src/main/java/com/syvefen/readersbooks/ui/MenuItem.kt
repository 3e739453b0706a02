package com.syvefen.readersbooks.ui

/**
 * One entry of a popup/context menu.
 */
data class MenuItem(
  val label: String,
  val secondary: String? = null,
  val action: () -> Unit,
)
