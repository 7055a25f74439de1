/*
 * Draws an animated fire: a still bitmap of logs, with shader-drawn flames and sparks added on
 * top. A frame loop advances a wrapping clock and eases the heat toward a target, which pulses
 * while talking. It also advances a separate flow clock that runs faster as the fire gets hotter.
 * The Canvas reads these states, draws the tinted logs, passes the same geometry and clocks to the
 * runtime shader as uniforms, and adds the shader's output with an additive blend.
 */
package com.pelnono.chat

import android.graphics.RuntimeShader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

// Flames and sparks drawn by a runtime shader, added on top of a still image of logs.
//
// heat  0 -> cold pile, 1 -> roaring.   time and flow  seconds, rolling over at 600.
private const val FIRE = """
uniform float2 res;
uniform float base;
uniform float unit;
uniform float time;
uniform float flow;
uniform float heat;

float hash(float2 p) {
    p = fract(p * float2(123.34, 456.21));
    p += dot(p, p + 45.32);
    return fract(p.x * p.y);
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    float2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + float2(1.0, 0.0)), u.x),
               mix(hash(i + float2(0.0, 1.0)), hash(i + float2(1.0, 1.0)), u.x), u.y);
}

float fbm(float2 p) {
    float v = 0.0;
    float a = 0.5;
    for (int i = 0; i < 5; i++) {
        v += a * noise(p);
        p = p * 2.02 + float2(1.7, 9.2);
        a *= 0.5;
    }
    return v;
}

// Fire colour by how dense the flame is: deep red at the thin edges, orange, then yellow and a pale core.
float3 fireColor(float t) {
    float3 c = mix(float3(0.62, 0.08, 0.01), float3(1.0, 0.40, 0.03), smoothstep(0.0, 0.25, t));
    c = mix(c, float3(1.0, 0.68, 0.12), smoothstep(0.25, 0.6, t));
    return mix(c, float3(1.0, 0.88, 0.50), smoothstep(0.82, 1.0, t));
}

// One layer of flames. Returns how dense the flame is here (0 = none).
float flames(float2 p, float height, float width, float seed) {
    float y = max(p.y, 0.0);
    // The slow bend: whole tongues sway and lean.
    float2 tp = p * float2(4.0, 2.2) + float2(seed, -flow * 1.3);
    float2 bend = float2(fbm(tp), fbm(tp + float2(5.2, 1.3))) - 0.5;
    float2 pp = p + bend * float2(0.11, 0.05) * (0.25 + y * 4.0);
    // The fast columns: thin tongues racing upward.
    float n = fbm(pp * float2(12.0, 3.0) + float2(seed * 3.1, -flow * 3.2));
    // Each column has its own reach, and it keeps changing.
    float reach = height * (0.35 + 1.0 * noise(float2(pp.x * 6.5 + seed, flow * 0.8)));
    float bed = 1.0 - smoothstep(width * 0.55, width, abs(pp.x));
    return bed * n * 1.9 - y / reach;
}

half4 main(float2 fc) {
    float w = unit;
    float2 q = float2((fc.x - res.x * 0.5) / w, (base - fc.y) / w);

    float H = 0.26 + 0.55 * heat;
    float W = 0.20 + 0.06 * heat;
    float fb = flames(q + float2(0.0, 0.03), H, W, 0.0);
    float a = smoothstep(0.05, 0.25, fb);
    // Out of the pile, not painted over the front of it.
    a *= smoothstep(-0.10, 0.02, q.y);
    // Fading flames go deep red, not a dim yellow (which reads as muddy olive over the dark logs).
    float3 col = fireColor(clamp(fb * 1.1, 0.0, 1.0) * a) * a * (0.75 + 0.25 * heat);

    // Sparks, more of them the hotter it burns.
    for (int i = 0; i < 16; i++) {
        float fi = float(i);
        float seed = hash(float2(fi, 3.7));
        float on = step(seed, 0.15 + 0.85 * heat);
        float life = fract(time * (0.18 + 0.2 * hash(float2(fi, 9.1))) + seed);
        float2 sp = float2((hash(float2(fi, 1.3)) - 0.5) * 0.35 + sin(time * 2.3 + fi * 1.7) * 0.05 * life,
                           0.02 + life * (0.5 + 0.5 * heat));
        float2 dd = q - sp;
        float fade = (1.0 - life) * (0.6 + 0.4 * sin(time * 23.0 + fi * 3.0));
        col += float3(1.0, 0.6, 0.2) * fade * on * exp(-dot(dd, dd) / 0.000012);
    }
    col = clamp(col, 0.0, 1.0);
    return half4(half3(col), half(max(col.r, max(col.g, col.b))));
}
"""

@Composable
fun Fireplace(heat: Float, talking: Boolean, modifier: Modifier = Modifier) {
    // Compiled once and kept across recompositions, so each draw updates the uniforms of this one
    // shader object.
    val shader = remember { RuntimeShader(FIRE) }
    // The brush wraps the same shader instance, so the setFloatUniform calls in the Canvas change
    // what this brush paints.
    val brush = remember { ShaderBrush(shader) }
    val logs = ImageBitmap.imageResource(R.drawable.fireplace_logs)
    // The effect below is keyed on Unit and never restarts, so it reads the latest heat and
    // talking through these updated states.
    val liveHeat by rememberUpdatedState(heat)
    val live by rememberUpdatedState(talking)
    val time = remember { mutableFloatStateOf(0f) }
    val flow = remember { mutableFloatStateOf(0f) }
    // Starts at the initial heat, so the first frames don't ramp up from zero.
    val easedHeat = remember { mutableFloatStateOf(heat) }
    LaunchedEffect(Unit) {
        // Zero means no frame has been seen yet.
        var prev = 0L
        while (true) {
            withFrameNanos { nowNs ->
                val dt = if (prev == 0L) 0f else ((nowNs - prev) / 1e9f).coerceAtMost(0.1f)
                prev = nowNs
                // Wraps at 600 seconds, matching the range the shader expects for time.
                val t = (time.floatValue + dt) % 600f
                time.floatValue = t
                // While talking, the target pulses between 0.45 and 1.0, plus 0.2 of the heat.
                // With heat 0.5 that is 0.55 to 1.1, and the clamp below cuts the top to 1. Each
                // frame the eased heat then closes 6·dt of the gap to the target, about a tenth at
                // 60 fps.
                val flare = if (live) {
                    0.45f + 0.2f * abs(sin(t * 5.3f)) +
                        0.15f * abs(sin(t * 8.1f + 1f)) + 0.2f * liveHeat
                } else liveHeat
                // Eased toward the target so the fire never snaps.
                easedHeat.floatValue += (flare.coerceIn(0f, 1f) - easedHeat.floatValue) *
                    (6f * dt).coerceAtMost(1f)
                // Flow speed goes from 0.8 when cold to 1.9 at full heat, so the flames rise
                // faster as the fire gets hotter.
                flow.floatValue = (flow.floatValue + dt * (0.8f + 1.1f * easedHeat.floatValue)) % 600f
            }
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // The logs take 70% of the shorter side. On a 1000×800 canvas, side is 560.
            val logSize = size.minDimension * 0.7f
            val side = logSize.roundToInt()
            // Keeps the bitmap's aspect ratio in integer math. A 400×300 bitmap gives hh =
            // 560·300/400 = 420.
            val hh = side * logs.height / logs.width
            // Centres the logs. On that canvas hx = 220 and hy = 400 − 210 = 190.
            val hx = ((size.width - side) / 2f).roundToInt()
            val hy = (size.height / 2f - hh * 0.5f).roundToInt()
            // Reading these states inside the draw block makes the Canvas redraw every frame the
            // loop writes them.
            val t = time.floatValue
            val heat = easedHeat.floatValue
            // The logs brighten with the fire's heat and flicker with it.
            val flick = 0.62f + 0.5f * heat +
                0.06f * sin(t * 7.3f) + 0.04f * sin(t * 12.9f + 2f)
            // Flick is about 0.62 when cold and up to about 1.22 when hot.
            drawImage(
                logs,
                dstOffset = IntOffset(hx, hy),
                dstSize = IntSize(side, hh),
                colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply {
                    // Scales red most and blue least, which warms the logs as they brighten. Alpha
                    // is left unchanged.
                    setToScale(flick, flick * 0.96f, flick * 0.9f, 1f)
                }),
            )
            // In the shader, x is centred on the canvas and y points up from base. Both are
            // measured in units of side.
            shader.setFloatUniform("res", size.width, size.height)
            shader.setFloatUniform("unit", side.toFloat())
            // Base sits 52% down the log image, at 408.4 in the example. It must stay equal to
            // baseY below so the rectangle lines up with the flames.
            shader.setFloatUniform("base", hy + hh * 0.52f)
            shader.setFloatUniform("time", t)
            shader.setFloatUniform("flow", flow.floatValue)
            shader.setFloatUniform("heat", heat)
            val baseY = hy + hh * 0.52f
            // With side 560, rise is 644. The top would be negative, so it is clamped to 0.
            val rise = side * 1.15f
            // The shader runs only inside this rectangle: 0.9·side wide and centred, reaching
            // 0.12·side below the base. Plus blending adds colour, so pixels the shader leaves
            // black don't change the logs underneath.
            drawRect(
                brush,
                topLeft = Offset(size.width / 2f - side * 0.45f, (baseY - rise).coerceAtLeast(0f)),
                size = Size(side * 0.9f, rise + side * 0.12f),
                blendMode = BlendMode.Plus,
            )
        }
    }
}
