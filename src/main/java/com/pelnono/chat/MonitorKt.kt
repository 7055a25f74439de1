package com.pelnono.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.max
import androidx.compose.material3.Text

// This file is part of the Monitor screen. It holds the Dial composable: a half-circle gauge
// drawn on a canvas, with a large reading and a smaller subtitle below it.

/**
 * A full-width half-circle gauge with a soft track, a coloured sweep for the value
 * (green → amber → red), a white tick at its end, and the reading + label below
 * the arc. Shows "—" when there is neither a value nor a reading.
 */
@Composable
fun Dial(
    fraction: Float?,
    reading: String,
    sub: String = "",
    modifier: Modifier = Modifier
) {
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
    // The text column is aligned to the bottom, so it sits over the lower canvas inside the arc.
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.75f)
        ) {
            // With the canvas at 1.75:1, a 350 px width gives a 38.5 px stroke, a 200 px height, a
            // radius of 155.75 px and a centre at (175, 175).
            val stroke = size.width * 0.11f
            // Fit the half-circle into the canvas, both in width and in height.
            val radius = (size.width / 2f).coerceAtMost(size.height) - stroke / 2f
            // The centre sits so that the outer edge of the band touches the top of the canvas.
            val centre = Offset(size.width / 2f, stroke / 2f + radius)
            val topLeft = Offset(centre.x - radius, centre.y - radius)
            val arcSize = Size(2 * radius, 2 * radius)

            // Background track.
            drawArc(
                track, startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = Stroke(stroke)
            )

            if (fraction != null) {
                // Out-of-range values are clamped, and the value arc keeps at least 4 degrees so
                // that zero still shows.
                val f = fraction.coerceIn(0f, 1f)
                // Sweep gradient around the centre; the upper half (0.5 → 1) runs left to right
                // along the dial.
                val shade = listOf(
                    0f to Color(0xFFFF3B30),     // red
                    0.50f to Color(0xFF2EE82E),  // green
                    0.62f to Color(0xFFA6EE2A),  // yellow-green
                    0.75f to Color(0xFFFFD60A),  // yellow
                    0.87f to Color(0xFFFF9500),  // orange
                    1f to Color(0xFFFF3B30)      // red
                )
                // Value arc, starting at the left end of the dial.
                drawArc(
                    brush = Brush.sweepGradient(*shade.toTypedArray(), center = centre),
                    startAngle = 180f,
                    sweepAngle = max(180f * f, 4f),
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(stroke)
                )
                // White tick across the band at the end of the value arc.
                if (f in 0.03f..0.97f) {
                    // Angles grow clockwise with y pointing down, so 0 is the left end, 0.5 is the
                    // top and 1 is the right end.
                    val angle = Math.toRadians((180 + 180.0 * f).toDouble())
                    val dx = kotlin.math.cos(angle).toFloat()
                    val dy = kotlin.math.sin(angle).toFloat()
                    // The tick reaches 0.12 stroke past the inner edge of the band and stops 0.35
                    // stroke short of its outer edge.
                    drawLine(
                        color = Color.White,
                        start = centre + Offset(dx, dy) * (radius - stroke * 0.62f),
                        end = centre + Offset(dx, dy) * (radius + stroke * 0.15f),
                        strokeWidth = stroke * 0.16f,
                        cap = StrokeCap.Round
                    )
                }
            }
        }

        // Reading and subtitle; a dash stands in for a missing reading.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A dash shows only when both the value and the reading are missing.
            Text(
                text = if (fraction == null && reading.isBlank()) "—" else reading,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // A single space keeps the subtitle line's height when there is no subtitle.
            Text(
                text = sub.ifBlank { " " },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
