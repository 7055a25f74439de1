package com.pelnono.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Parsing and rendering of a plan. detail = {"todos":[{content,
 *  status:"pending"|"in_progress"|"completed"}]}, {"plan":[{step,
 *  status:"todo"|"active"|"completed"}]} or the same under "items".
 *  state is one of "todo", "now" or "done". */
// One item of a plan, with its state.
data class PlanItem(val text: String, val state: String)

// Parsed plans are memoized by content, null results included, so the same
// detail string is not re-parsed on every call. Bounded LRU (64 entries) so
// the cache cannot grow without limit.
private val planCache = object : LinkedHashMap<String, List<PlanItem>?>(64, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, List<PlanItem>?>,
    ) = size > 64
}

internal fun planIn(detail: String): List<PlanItem>? {
    val d = detail.trim()
    // A cheap text check comes before any JSON parsing. Strings that fail it return null and are
    // never cached.
    if (!d.startsWith("{") ||
        (!d.contains("todos") && !d.contains("plan") && !d.contains("items"))
    ) return null
    synchronized(planCache) {
        // Null results are cached too, so containsKey is what separates a cached null from a miss.
        // On this access-ordered map, the get also marks the entry as recently used.
        if (planCache.containsKey(d)) return planCache[d]
    }
    // Parsing runs outside the lock, so two threads may parse the same string. Both store an equal
    // result, so the race is harmless.
    val result = runCatching {
        val o = JSONObject(d)
        val a = o.optJSONArray("todos") ?: o.optJSONArray("plan") ?: o.optJSONArray("items")
            ?: return@runCatching null
        (0 until a.length()).mapNotNull { t ->
            val o = a.optJSONObject(t) ?: return@mapNotNull null
            val text = o.optString("content").ifBlank { o.optString("step") }.trim()
            if (text.isEmpty()) null else PlanItem(text, when (o.optString("status")) {
                "completed", "done" -> "done"
                "in_progress", "active" -> "now"
                else -> "todo"
            })
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()
    synchronized(planCache) { planCache[d] = result }
    return result
}

/** A progress overlay on a plan: {"advance":true} (current step done, next
 *  pending step becomes current) or {"done":[indices],"start":index}
 *  (explicit set, 1-based indices). */
private fun planChange(detail: String): JSONObject? {
    val d = detail.trim()
    if (!d.startsWith("{") ||
        (!d.contains("advance") && !d.contains("done") && !d.contains("start"))
    ) return null
    return runCatching { JSONObject(d) }.getOrNull()
        ?.takeIf { it.has("advance") || it.has("done") || it.has("start") }
}

private fun afterChange(items: List<PlanItem>, u: JSONObject): List<PlanItem> {
    val state = items.map { it.state }.toMutableList()
    if (u.optBoolean("advance")) {
        val at = state.indexOf("now")
        if (at >= 0) {
            state[at] = "done"
            (at + 1..<state.size).firstOrNull { state[it] == "todo" }?.let { state[it] = "now" }
        }
    }
    u.optJSONArray("done")?.let { d ->
        for (i in 0 until d.length()) {
            // Indices are 1-based, so [1,3] marks items 0 and 2. Non-numeric or out-of-range
            // entries become misses and are skipped.
            val idx = d.optInt(i, 0) - 1
            if (idx in state.indices) state[idx] = "done"
        }
    }
    // Order matters: advance, then done, then start. Because start runs last, it wins over a
    // "done" marked for the same index.
    if (u.has("start")) {
        // The new start replaces any current step.
        for (i in state.indices) if (state[i] == "now") state[i] = "todo"
        // A missing or 0 start only clears the current step.
        val idx = u.optInt("start", 0) - 1
        if (idx in state.indices) state[idx] = "now"
    }
    return items.mapIndexed { i, it -> it.copy(state = state[i]) }
}

/** The LATEST plan frame in a chronological transcript, with later progress
 *  overlays applied — so a plan renders once, current, instead of stale
 *  copies. */
internal fun latestPlan(details: List<String>): List<PlanItem>? {
    // Any plan frame resets the plan, and overlays before it are ignored. The second planIn call
    // on the chosen index hits the cache.
    val at = (details.indices).lastOrNull { planIn(details[it]) != null } ?: return null
    var items = planIn(details[at]) ?: return null
    for (i in at + 1 until details.size) {
        planChange(details[i])?.let { items = afterChange(items, it) }
    }
    return items
}

/** Checklist of plan steps: the current step shows WorkingFlame, the others
 *  a monochrome ring. */
@Composable
fun PlanList(items: List<PlanItem>, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val bg = MaterialTheme.colorScheme.background
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.state == "now") {
                    WorkingFlame()
                } else {
                    // done = filled ring with a check drawn in the background
                    // color, todo = hollow dashed ring.
                    val draw: DrawScope.() -> Unit = remember(item, ink, bg) {
                        {
                            val r = size.minDimension / 2f
                            val stroke = 1.5.dp.toPx()
                            if (item.state == "done") {
                                drawCircle(color = ink, radius = r)
                                val tick = Path().apply {
                                    // The points are fractions of the canvas. On 16dp the check
                                    // runs (4.5,8.3) → (7.0,10.9) → (11.8,5.8) dp.
                                    moveTo(size.width * 0.28f, size.height * 0.52f)
                                    lineTo(size.width * 0.44f, size.height * 0.68f)
                                    lineTo(size.width * 0.74f, size.height * 0.36f)
                                }
                                drawPath(path = tick, color = bg,
                                    style = Stroke(width = stroke * 1.2f, cap = StrokeCap.Round))
                            } else {
                                // The radius is inset by half the stroke so the ring stays inside
                                // the canvas.
                                drawCircle(color = ink, radius = r - stroke / 2f,
                                    style = Stroke(width = stroke,
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(2.5.dp.toPx(), 2.5.dp.toPx()))))
                            }
                        }
                    }
                    Canvas(Modifier.size(16.dp), draw)
                }
                Spacer(Modifier.width(10.dp))
                Text(item.text,
                    color = if (item.state == "done") ink
                        else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp)
            }
        }
    }
}

/** The current step's mark: the flame, pulsing while the step runs. */
@Composable
fun WorkingFlame() {
    val glow by rememberInfiniteTransition(label = "flame")
        .animateFloat(0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "glow")
    Icon(painterResource(R.drawable.ic_flame), null, Modifier.size(16.dp).alpha(glow), tint = MaterialTheme.colorScheme.primary)
}
