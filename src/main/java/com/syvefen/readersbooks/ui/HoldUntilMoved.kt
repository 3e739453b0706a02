/*
 * Follows one pointer from its down event and reports through the two flags whether it lifted or
 * drifted past the touch slop.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Track the gesture while a pointer is down until it either lifts
 * (a tap) or drifts beyond the touch slop (a scroll or a swipe).
 *
 * @return always false; lifted or moved tells how the gesture ended
 */
internal suspend fun AwaitPointerEventScope.holdUntilMoved(
	down: PointerInputChange,
	lifted: Ref.BooleanRef,
	moved: Ref.BooleanRef,
): Boolean {
	while (true) {
		// If an event doesn't carry the tracked pointer, this returns with neither flag set, so
		// the caller can't tell how the gesture ended.
		val tracked = awaitPointerEvent().changes
			.firstOrNull { it.id == down.id } ?: return false
		// The finger lifted: a tap
		if (!tracked.pressed) {
			lifted.element = true
			return false
		}
		// Wandering past the slop: a scroll or a swipe
		if ((tracked.position - down.position).getDistance() >
			viewConfiguration.touchSlop) {
			// The distance is measured from the down position, not from the last event, so slow
			// drift builds up until it crosses the slop.
			moved.element = true
			return false
		}
	}
}
