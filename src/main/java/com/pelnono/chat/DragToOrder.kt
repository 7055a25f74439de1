/*
 * Turns a long-press drag on one row into move callbacks as the row passes its neighbours. Three
 * remembered states hold whether the row is dragged, its unconsumed vertical offset and the slot
 * it now occupies. The gesture handler updates them, and the graphics layer reads them to draw the
 * row shifted and faded.
 */
package com.pelnono.chat

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Drag-to-reorder for a row. Long-press, then drag up/down; while dragged the row
 * floats under the finger and reports a move each time it passes another row.
 */
@Composable
fun Modifier.dragToOrder(
    index: Int,
    count: Int,
    rowHeight: Dp = 44.dp,
    onMove: (from: Int, to: Int) -> Unit,
): Modifier {
    // Row height in pixels, so the drag distance can be divided into whole rows.
    val rowPx = with(LocalDensity.current) { rowHeight.toPx() }
    var dragging by remember { mutableStateOf(false) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Reset to index on each drag start, then follows the slot as moves are reported.
    var current by remember { mutableIntStateOf(index) }
    return this
        .graphicsLayer { translationY = if (dragging) offsetY else 0f }
        .alpha(if (dragging) 0.85f else 1f)
        .pointerInput(index, count) {
            // Keyed on index and count, so the detector restarts when either changes.
            detectDragGesturesAfterLongPress(
                onDragStart = { dragging = true; offsetY = 0f; current = index },
                onDragEnd = { dragging = false; offsetY = 0f },
                onDragCancel = { dragging = false; offsetY = 0f },
                onDrag = { change, drag ->
                    change.consume()
                    offsetY += drag.y
                    val steps = (offsetY / rowPx).roundToInt()
                    val target = (current + steps).coerceIn(0, count - 1)
                    if (target != current) {
                        onMove(current, target)
                        // Keeps only the leftover offset: at density 1, rowPx is 44, so offsetY 50
                        // gives one step and leaves 6.
                        offsetY -= (target - current) * rowPx
                        current = target
                    }
                },
            )
        }
}
