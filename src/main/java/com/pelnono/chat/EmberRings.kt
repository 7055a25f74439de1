package com.pelnono.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

/**
 * The live screen's rings, for phones without the fire shader: a glowing core that swells with the
 * voice, and three rings that ripple outward, faster while the reply is spoken.
 */
fun ember(scope: DrawScope, color: Color, phase: Conversation.Phase, t: Float, voice: Float, ripple: Float) = with(scope) {
    val r = size.minDimension / 2f
    val breath = if (phase == Conversation.Phase.SENT) 0.04f * sin(t * 3f) else 0f
    val core = r * (0.32f + 0.25f * voice + breath)
    drawCircle(color.copy(alpha = 0.25f), core * 1.25f)
    drawCircle(color, core)
    val speed = if (phase == Conversation.Phase.SPEAKING) 2f else 1f
    for (i in 0 until 3) {
        // Each ring runs from the core to the edge in one pass of t, a third of a pass apart.
        val f = ((t * speed / (2 * Math.PI.toFloat())) + i / 3f) % 1f
        val wobble = 1f + ripple * sin(t * 7f + i * 2f)
        drawCircle(color.copy(alpha = (1f - f) * 0.6f), (core + (r - core) * f) * wobble, style = Stroke(width = r * 0.02f))
    }
}
