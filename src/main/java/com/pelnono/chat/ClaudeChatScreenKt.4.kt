@file:JvmName("ClaudeChatScreenKt")

package com.pelnono.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Calls [onTap] for a plain tap that no other handler has consumed. The gesture
 * claims no pointer, so taps, long-presses and scrolling reach the content below.
 */
internal fun Modifier.tapForTime(onTap: () -> Unit): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // Tracks the down even if a child already consumed it, so this runs alongside other
        // handlers.
        val down = awaitFirstDown(requireUnconsumed = false)
        val touchSlop = viewConfiguration.touchSlop
        val start = down.position
        var tap = true
        do {
            // Reads on the Initial pass and consumes nothing, so children still get every event.
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            // Moving past touch slop from the down point means a drag or scroll, not a tap.
            if (ch.isConsumed || (ch.position - start).getDistance() > touchSlop) { tap = false; break }
        } while (ev.changes.any { it.pressed })
        if (tap) onTap()
    }
}
