/*
 * Keeps a back stack of screens in snapshot state, so composables that read it recompose when it
 * changes.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Back stack of screens; the bottom entry is the home screen. */
class Nav(home: Screen = Screen.Shelf) {
  val stack: SnapshotStateList<Screen> = mutableStateListOf(home)

  var version by mutableIntStateOf(0)
  var importing by mutableStateOf(false)
  var importFailed by mutableStateOf(false)

  /**
   * The stack is never empty, because pop and home always keep index 0.
   */
  val current: Screen get() = stack.last()
  val below: Screen? get() = stack.getOrNull(stack.size - 2)
  val atHome: Boolean get() = stack.size == 1

  fun push(s: Screen) {
    stack.add(s)
  }

  /**
   * Does nothing when only the home screen remains.
   */
  fun pop() {
    if (stack.size > 1) stack.removeAt(stack.size - 1)
  }

  fun home() {
    while (stack.size > 1) stack.removeAt(stack.size - 1)
  }

  /** Replaces the home screen, dropping copies of it stacked right above. */
  fun rehome(home: Screen) {
    if (stack[0] == home) return
    stack[0] = home
    // For example, [Shelf, Library, Reader] rehomed to Library becomes [Library, Reader].
    while (stack.size > 1 && stack[1] == home) stack.removeAt(1)
  }

  fun toLibrary() {
    // If Library is already home, this unwinds to it. Otherwise it pushes Library on top of the
    // stack.
    if (stack[0] == Screen.Library) home() else push(Screen.Library)
  }
}
