/*
 * Shows a looping placeholder while a picture is being made: a 220 dp rounded square with a
 * pulsing icon and a scan band, and a caption below it. A single infinite transition produces two
 * floats, a 0-to-1 scan position and an icon alpha. The Canvas turns the scan fraction into pixels
 * on every frame.
 */
package com.pelnono.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/** The sentence shown while a picture is being made. */
internal const val MAKING_PICTURE = "Creating the picture…"

/**
 * An idle animation shown while a picture is being made: a scan line sweeps up and down
 * over a rounded canvas while a flame icon pulses.
 */
@Composable
internal fun MakingPicture() {
    // The theme's primary colour tints the icon, the band and the line alike.
    val orange = MaterialTheme.colorScheme.primary
    val transition = rememberInfiniteTransition(label = "scan")
    // The value is a fraction of the canvas height, not pixels. It takes 1800 ms each way, so one
    // down-and-up round trip lasts 3600 ms.
    val y by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(1800, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "line",
    )
    // This loop takes 900 ms each way, so the icon pulses twice per scan round trip.
    val glow by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "glow",
    )
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            modifier =
                Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            // The icon is declared before the Canvas, so the band and line paint over it.
            Icon(
                painterResource(R.drawable.ic_flame),
                contentDescription = null,
                tint = orange,
                modifier = Modifier.align(Alignment.Center).size(40.dp).alpha(glow),
            )
            Canvas(Modifier.fillMaxSize()) {
                // For example, a 440 px tall canvas with y = 0.5 puts the line at 220 px.
                val at = y * size.height
                // The band is in raw pixels, not dp. Near the edges, part of its 120 px height
                // falls outside the box and is clipped.
                val band = 60f
                // The gradient spans exactly the rectangle's height, so the band fades to
                // transparent at both ends with no hard edge.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            listOf(Color.Transparent, orange.copy(alpha = 0.22f), Color.Transparent),
                            startY = at - band,
                            endY = at + band,
                        ),
                    topLeft = Offset(0f, at - band),
                    size = size.copy(height = band * 2),
                )
                drawLine(orange, Offset(0f, at), Offset(size.width, at), strokeWidth = 3f)
            }
        }
        // The caption sits 8 dp below the square.
        Text(
            MAKING_PICTURE,
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
