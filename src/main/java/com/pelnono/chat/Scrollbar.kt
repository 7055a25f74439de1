/*
 * Draws an overlay scrollbar for lazy lists and grids, and a floating button that jumps to the end
 * of a list. The list and grid entry points read the total item count, the visible item count and
 * the first visible index from their state on each recomposition. They pass these, with a callback
 * that launches scrollToItem in a remembered coroutine scope, to one shared private Scrollbar.
 * Scrollbar turns the counts into a thumb length and position, records the track height while
 * drawing, and maps drag positions back to an item index. The jump button shows only while the
 * list can still scroll forward.
 */
package com.pelnono.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Overlay draggable scrollbar for the LazyListState-driven chat lists. */
@Composable
fun BoxScope.ChatScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val total = state.layoutInfo.totalItemsCount
    val visible = state.layoutInfo.visibleItemsInfo.size
    val first = state.firstVisibleItemIndex
    // Remembered per scope and state, so the same lambda survives recompositions; each call
    // launches its own coroutine.
    val scrollTo: (Int) -> Unit = remember(scope, state) {
        { idx -> scope.launch { state.scrollToItem(idx) } }
    }
    Scrollbar(total, visible, first, modifier, scrollTo)
}

/** Overlay draggable scrollbar for a LazyGridState-driven grid. */
@Composable
fun BoxScope.GridScrollbar(state: LazyGridState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val total = state.layoutInfo.totalItemsCount
    val visible = state.layoutInfo.visibleItemsInfo.size
    val first = state.firstVisibleItemIndex
    val scrollTo: (Int) -> Unit = remember(scope, state) {
        { idx -> scope.launch { state.scrollToItem(idx) } }
    }
    Scrollbar(total, visible, first, modifier, scrollTo)
}

@Composable
private fun BoxScope.Scrollbar(
    total: Int,
    visible: Int,
    first: Int,
    modifier: Modifier,
    scrollTo: (Int) -> Unit,
) {
    // Holds 0 until the first draw, so jumpTo ignores any drag that arrives before the track has
    // been measured.
    val trackHeightPx = remember { mutableFloatStateOf(0f) }
    // Short lists don't get a scrollbar.
    if (total < 8) return

    val visibleSafe = visible.coerceAtLeast(1)
    // Thumb length as a share of the track, with a floor of 0.06: 5 visible of 200 gives 0.025,
    // which is raised to 0.06.
    val ratio = (visibleSafe.toFloat() / total).coerceIn(0.06f, 1f)
    // Largest first index that scrolling can reach, kept at 1 or more so the division below never
    // divides by zero.
    val maxFirst = (total - visibleSafe).coerceAtLeast(1)
    // Example: first 95, total 200 and 5 visible give maxFirst 195, so pos is about 0.487.
    val pos = (first.toFloat() / maxFirst).coerceIn(0f, 1f)

    // Maps the thumb's top y position on the track to an item index.
    fun jumpTo(y: Float) {
        val h = trackHeightPx.floatValue
        if (h > 0f) {
            // The thumb's top travels over the track minus the thumb length. With h 1000 and ratio
            // 0.06, usable is 940, and y 470 gives frac 0.5 and index 97.
            val usable = trackHeightPx.floatValue * (1f - ratio)
            val frac = if (usable <= 0f) 0f else (y / usable).coerceIn(0f, 1f)
            scrollTo((frac * maxFirst).toInt().coerceIn(0, total - 1))
        }
    }

    Canvas(
        modifier = modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .padding(vertical = 4.dp)
            .width(18.dp)
            .clip(RoundedCornerShape(9.dp))
            .pointerInput(total, visibleSafe) {
                detectVerticalDragGestures(
                    onDragStart = { off -> jumpTo(off.y - trackHeightPx.floatValue * ratio / 2f) },
                    onVerticalDrag = { change, _ ->
                        change.consume()
                        jumpTo(change.position.y - trackHeightPx.floatValue * ratio / 2f)
                    },
                )
            },
    ) {
        // Written during drawing so that jumpTo can turn a touch y into a fraction of the track.
        trackHeightPx.floatValue = size.height
        val barW = 5.dp.toPx()
        // The 5dp bar sits 2dp in from the right edge of the 18dp touch strip.
        val barX = size.width - barW - 2.dp.toPx()
        // The free space times pos, so pos 1 puts the thumb flush with the bottom of the track.
        val thumbY = (size.height - size.height * ratio) * pos
        drawRoundRect(
            color = Color.White.copy(alpha = 0.08f),
            topLeft = Offset(barX, 0f),
            size = Size(barW, size.height),
            cornerRadius = CornerRadius(barW / 2, barW / 2),
        )
        drawRoundRect(
            color = Color(0xFFFF7A1A).copy(alpha = 0.75f),
            topLeft = Offset(barX, thumbY),
            size = Size(barW, size.height * ratio),
            cornerRadius = CornerRadius(barW / 2, barW / 2),
        )
    }
}

/** Bottom-center button that scrolls to the last item. */
@Composable
fun BoxScope.JumpToBottom(state: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // derivedStateOf recomposes only when canScrollForward flips, not on every scroll offset.
    val away  by remember(state) { derivedStateOf { state.canScrollForward } }

    AnimatedVisibility(
        visible  = away,
        modifier = modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
        enter    = fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.8f),
        exit     = fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.8f),
    ) {
        val onClick: () -> Unit = remember(scope, state) {
            {
                scope.launch {
                    // Coerced to 0 so that an empty list still yields a valid index.
                    val last = (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                    // The huge offset asks for a point far past the last item's start, and the
                    // list stops at its end, so a tall last item is shown down to its bottom.
                    state.animateScrollToItem(last, Int.MAX_VALUE / 2)
                }
            }
        }
        Surface(
            onClick        = onClick,
            shape          = CircleShape,
            color          = MaterialTheme.colorScheme.surfaceVariant,
            contentColor   = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 4.dp,
        ) {
            Text("↓", modifier = Modifier.padding(12.dp))
        }
    }
}
