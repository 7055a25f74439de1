package com.pelnono.chat

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A fixed-width sparkline over a rolling window [points], with a faint area fill.
 *  The vertical range is fitted to the data's own span, with a minimum span so a calm line
 *  keeps a readable swing. */
@Composable
private fun Trace(points: List<Float>, color: Color, modifier: Modifier) {
    val line = color
    val draw = remember(points, color) {
        val onDraw: DrawScope.() -> Unit = onDraw@{
            // Also keeps min() and max() off an empty list, which would throw.
            if (points.size < 2) return@onDraw
            val w = size.width; val h = size.height
            // Per-sample spacing over a FIXED sample count so the line fills the square instead of
            // being bunched to the left by a small sample count; old samples drift off the left edge.
            val slots = 39
            val dx = w / slots
            // Pins the newest sample to the right edge: w=390 gives dx=10, so 5 points start at
            // x0=350, and beyond 40 points x0 goes negative.
            val x0 = w - (points.size - 1) * dx
            // Auto-range to the data's own span so real variation is always visible at the range it
            // actually occupies — a steady 40% reads as a flat line at 40%, not as a ruler-straight
            // bar — with a floor so a near-constant line keeps a readable vertical swing.
            val lo = points.min()
            val hi = points.max()
            val span = (hi - lo).coerceAtLeast(0.15f)
            val mid = (hi + lo) / 2f
            // Maps lo to 85% of the height and hi to 15%, so the line keeps a 15% margin top and
            // bottom; a span raised to the 0.15 floor sits centred in that band.
            fun y(v: Float) = h * (0.85f - (((v - mid) / span) + 0.5f) * 0.7f)
            val path = Path()
            points.forEachIndexed { i, v ->
                val x = x0 + i * dx
                if (i == 0) path.moveTo(x, y(v)) else path.lineTo(x, y(v))
            }
            // soft fill under the line
            val fill = Path().apply {
                addPath(path); lineTo(w, h); lineTo(x0, h); close()
            }
            drawPath(fill, Brush.verticalGradient(listOf(line.copy(alpha = 0.35f), Color.Transparent)))
            drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
        }
        onDraw
    }
    Canvas(modifier = modifier, onDraw = draw)
}

/**
 * For example, 123.4 gives "123" and 12.34 gives "12.3".
 */
private fun gb(v: Double): String =
    if (v >= 100.0) String.format("%.0f", v) else String.format("%.1f", v)
