package com.pelnono.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TRACE_POINTS = 40
private val Orange = Color(0xFFFF7A1A)

/**
 * Any failure (connection, timeout, malformed JSON) becomes null through getOrNull, so callers see
 * one "no data" result.
 */
fun fetchMonitor(s: ProviderSettings, pc: ProviderSettings.SavedPc): PcMonitor? = runCatching {
    val isCli = pc.kind.contains("Ember CLI")
    val endpoint = if (isCli) "/ember/media/status" else "/ember/stats"
    val url = s.baseForPc(pc.url) + endpoint
    val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        emberDevice(this, s, pc.url)
    }
    // runCatching is inline, so this return exits fetchMonitor directly with null for any non-2xx
    // status.
    if (conn.responseCode !in 200..299) return null
    val body = conn.inputStream.bufferedReader().readText()
    val o = JSONObject(body)
    // Missing, JSON null and non-numeric values all map to null, because optDouble yields NaN for
    // those.
    fun opt(k: String): Double? = if (o.isNull(k) || !o.has(k) || o.optDouble(k).isNaN()) null else o.optDouble(k)
    fun str(k: String): String? = if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
    if (isCli) {
        // /ember/media/status — first entry of the gpus array plus ram and disk objects, sizes in bytes.
        val G = 1073741824.0
        val gObj = o.optJSONArray("gpus")?.optJSONObject(0)
        val ramObj = o.optJSONObject("ram")
        val shared = gObj?.optBoolean("shared") == true
        val name = gObj?.optString("name")?.takeIf { it.isNotBlank() }
        val busy = gObj?.takeIf { !it.isNull("busy") }?.optDouble("busy")
        val used: Double?; val total: Double?
        if (shared) {
            used = ramObj?.let { it.optLong("used") / G }
            total = ramObj?.let { it.optLong("total") / G }
        } else {
            used = gObj?.takeIf { !it.isNull("used") }?.let { it.optLong("used") / G }
            total = gObj?.takeIf { !it.isNull("total") }?.let { it.optLong("total") / G }
        }
        val ramUsed = ramObj?.let { it.optLong("used") / G }
        val ramTotal = ramObj?.let { it.optLong("total") / G }
        val temp = gObj?.takeIf { !it.isNull("temp") && it.has("temp") }?.optDouble("temp")
        val power = gObj?.takeIf { !it.isNull("power") && it.has("power") }?.optDouble("power")
        val powerLimit = gObj?.takeIf { !it.isNull("power_limit") && it.has("power_limit") }?.optDouble("power_limit")
        val fan = gObj?.takeIf { !it.isNull("fan") && it.has("fan") }?.optDouble("fan")
        val disk = o.optJSONObject("disk")
        // optLong gives 0 for a missing key, so zero or absent disk sizes become null rather than
        // 0.0.
        val diskUsed = disk?.optLong("used")?.takeIf { it > 0 }?.let { it / G }
        val diskTotal = disk?.optLong("total")?.takeIf { it > 0 }?.let { it / G }
        val os = str("os")
        val cpuName = str("cpu_name")
        PcMonitor(name, busy, used, total, shared, ramUsed, ramTotal, temp, power, powerLimit, fan, diskUsed, diskTotal, os, cpuName)
    } else {
        // /ember/stats — flat fields, taken as they are.
        PcMonitor(
            o.optString("gpu_name").takeIf { it.isNotBlank() }, opt("gpu_util"),
            opt("vram_used"), opt("vram_total"), o.optBoolean("unified"),
            opt("ram_used"), opt("ram_total"),
            opt("gpu_temp"), opt("gpu_power"), opt("gpu_power_limit"), opt("gpu_fan"),
            opt("disk_used"), opt("disk_total"),
            str("os"), str("cpu_name"), str("ram_kind"),
        )
    }
}.getOrNull()

/** A fixed-width sparkline over a rolling window [points], with a faint area fill.
 *  The vertical range is fitted to the data's own span, with a minimum span so a calm line
 *  keeps a readable swing. */
@Composable
private fun Trace(points: List<Float>, color: Color, modifier: Modifier) {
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
            drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
            drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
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

/** Live PC telemetry. One poll loop feeds both the dials and a rolling trace per metric. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorScreen(vm: ChatViewModel, url: String, showMenuButton: Boolean, onMenu: () -> Unit) {
    val version = vm.settingsVersion
    // Keyed on settingsVersion as well as url, so the PC lookup reruns when settings change. Null
    // when no shown PC matches the url case-insensitively.
    val pc = remember(version, url) {
        vm.settings.pcsShown().firstOrNull { it.url.equals(url, ignoreCase = true) }
    }
    // All three states are keyed on url, so switching PCs drops the old samples and status.
    var now by remember(url) { mutableStateOf<PcMonitor?>(null) }
    // Null means no poll has finished yet; the status dot and the Online/Offline chip stay hidden
    // until then.
    var reached by remember(url) { mutableStateOf<Boolean?>(null) }
    // metric key -> last 40 samples. Dials only hold "now"; this is the history.
    var seen by remember(url) { mutableStateOf<Map<String, List<Float>>>(emptyMap()) }

    // Restarts only when url changes. The pc used here is the one captured at launch. Leaving the
    // screen cancels the loop at the delay or the fetch.
    LaunchedEffect(url) {
        // No matching PC means no polling, so reached stays null and the dials stay empty.
        if (pc == null) return@LaunchedEffect
        while (true) {
            // The fetch runs on the IO dispatcher to keep network work off the main thread.
            val m = withContext(Dispatchers.IO) { monitorGot(vm, pc) }
            // Set on every poll, so a failed poll flips the status to offline while now keeps the
            // last good sample on the dials.
            reached = m != null
            if (m != null) {
                now = m
                val fracs = monitorScreenFractions(m)
                // Only keys returned by monitorScreenFractions() survive, so a metric that drops out loses its
                // history. A null fraction appends nothing but keeps the existing trace. At one
                // poll every 2 s, 40 samples cover about 80 s.
                seen = fracs.mapValues { (k, v) ->
                    (seen[k].orEmpty() + listOfNotNull(v)).takeLast(TRACE_POINTS)
                }
            }
            delay(2000)
            if (pc == null) break
        }
    }

    val good = Color(0xFF34C759)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(
            title = {
                Column {
                    Text(pc?.name ?: tr("Computer"),
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Empty before the first poll when no GPU name is known; the status row is
                    // then skipped entirely.
                    val line = listOfNotNull(
                        reached?.let { if (it) tr("Connected") else tr("Couldn't reach") },
                        now?.gpuName,
                    ).joinToString(" · ")
                    if (line.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                        reached?.let {
                            Box(Modifier.size(9.dp).clip(CircleShape)
                                .background(if (it) good else Color(0xFFFF453A)))
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(line, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            },
            navigationIcon = {
                if (showMenuButton) IconButton(onClick = onMenu) { PhIcon(R.drawable.ic_hero_menu) }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // Until the first successful poll, a no-argument PcMonitor feeds the layout so the cards
        // still render.
        val data = now ?: PcMonitor()
        val f = monitorScreenFractions(data)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // --- the machine itself ---
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Appearance.card)
                    .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.drawable.pc_tower), null,
                    Modifier.width(112.dp).height(128.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f).padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(pc?.name ?: tr("Computer"),
                            fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        reached?.let {
                            val c = if (it) good else MaterialTheme.colorScheme.onSurfaceVariant
                            Row(
                                Modifier.clip(RoundedCornerShape(50)).border(1.dp, c.copy(alpha = 0.6f), RoundedCornerShape(50))
                                    .background(c.copy(alpha = 0.1f)).padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(9.dp).clip(CircleShape).background(c))
                                Spacer(Modifier.width(7.dp))
                                Text(tr(if (it) "Online" else "Offline"), fontSize = 14.sp, color = c)
                            }
                        }
                    }
                    // When the monitor reports no OS, a PC whose kind mentions "Ember CLI" is
                    // shown as Linux.
                    val os = data.os ?: if (pc?.kind.orEmpty().contains("Ember CLI")) "Linux" else null
                    // A case-insensitive match, so "Linux" and "linux" both get the Linux icon.
                    val linux = os.orEmpty().contains("linux", true)
                    Fact(if (linux) R.drawable.ic_os_linux else R.drawable.ic_o_computer, os)
                    Fact(R.drawable.ic_m_chip, data.gpuName)
                    Fact(R.drawable.ic_m_cpu, data.cpuName)
                    // For example, 31.7 with ramKind "DDR5" shows "32 GB DDR5". With no ramKind it
                    // shows "32 GB". With no total the fact gets null.
                    Fact(R.drawable.ic_m_memory, data.ramTotal?.let {
                        "${it.roundToInt()} GB${data.ramKind?.let { k -> " $k" } ?: ""}"
                    })
                }
            }

            // --- gauge grid ---
            data class Tile(
                val icon: Int,
                val title: String,
                val fraction: Float?,
                val reading: String,
                val sub: String,
                val trace: String,
                val color: Color,
            )

            // Each tile's trace key must match a key from monitorScreenFractions(), or its trace stays empty.
            val tiles = listOf(
                Tile(R.drawable.ic_m_cpu, tr("GPU"), f["gpu"],
                    data.gpuUtil?.let { "${it.roundToInt()}%" } ?: "—", tr("GPU usage"), "gpu", Orange),
                Tile(R.drawable.ic_m_memory, tr(if (data.unified) "Unified memory" else "VRAM"), f["vram"],
                    monitorScreenPct(f["vram"]), monitorScreenUsed(data.vramUsed, data.vramTotal), "vram", Color(0xFF34C759)),
                Tile(R.drawable.ic_m_memory, tr("RAM"), f["ram"],
                    monitorScreenPct(f["ram"]), monitorScreenUsed(data.ramUsed, data.ramTotal), "ram", Color(0xFF2E9BFF)),
                Tile(R.drawable.ic_m_thermometer, tr("GPU temperature"), f["temp"],
                    data.temp?.let { "${it.roundToInt()}°C" } ?: "—", "", "temp", Orange),
                Tile(R.drawable.ic_m_zap, tr("GPU power"), f["power"],
                    data.power?.let { "${it.roundToInt()} W" } ?: "—",
                    data.powerLimit?.let { "${tr("of")} ${it.roundToInt()} W" } ?: "", "power", Color(0xFFA35BFF)),
                Tile(R.drawable.ic_m_fan, tr("GPU fans"), f["fan"],
                    data.fan?.let { "${it.roundToInt()}%" } ?: "—", "", "fan", Color(0xFF1FA8FF)),
            )

            // Skip tiles that have neither a fraction nor a reading.
            tiles.filterNot { it.fraction == null && it.reading == "—" }.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // chunked(2) can leave one card in the last row. Its weight(1f) then lets it
                    // take the full width.
                    pair.forEach { t ->
                        MonitorCard(t.icon, t.title, Modifier.weight(1f)) {
                            Dial(t.fraction, t.reading, t.sub,
                                Modifier.fillMaxWidth().padding(horizontal = 4.dp))
                            Spacer(Modifier.height(8.dp))
                            Trace(seen[t.trace].orEmpty(), t.color,
                                Modifier.fillMaxWidth().height(30.dp))
                        }
                    }
                }
            }

            // Disk gets the whole row: a dial and a trace side by side.
            MonitorCard(R.drawable.ic_m_database, tr("Disk"), Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Disk is not filtered like the tiles, so this card always shows, even with no
                    // data.
                    Dial(f["disk"], monitorScreenPct(f["disk"]), monitorScreenUsed(data.diskUsed, data.diskTotal),
                        Modifier.weight(1f).padding(horizontal = 8.dp))
                    Spacer(Modifier.width(16.dp))
                    // This trace is twice the tiles' 30 dp height because it shares the row with
                    // the dial rather than sitting under it.
                    Trace(seen["disk"].orEmpty(), Color(0xFFFF453A), Modifier.weight(1f).height(60.dp))
                }
            }

            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Accessors for the screen's current monitor snapshot. */
private fun monitorScreenReadNow(nowState: MutableState<PcMonitor>) = nowState.value

private fun monitorScreenWriteNow(nowState: MutableState<PcMonitor>, monitor: PcMonitor) {
    nowState.value = monitor
}

private fun monitorScreenReadReached(reachedState: MutableState<Boolean?>) = reachedState.value

/**
 * Null is stored as is, a third value distinct from false.
 */
private fun monitorScreenWriteReached(reachedState: MutableState<Boolean?>, b: Boolean?) {
    reachedState.value = b
}

/** Accessors for the per-key history of readings. */
private fun monitorScreenReadSeen(seenState: MutableState<Map<String, List<Float>>>) = seenState.value

/**
 * Assigning a new value is what updates readers of this state, so pass a new map rather than
 * changing the current one.
 */
private fun monitorScreenWriteSeen(seenState: MutableState<Map<String, List<Float>>>, map: Map<String, List<Float>>) {
    seenState.value = map
}

/**
 * Null when either side is absent or the total is zero or negative, so a bad total never divides
 * into Infinity or NaN. For example, 6 used of 8 total gives 0.75, shown as "75%".
 */
private fun monitorScreenFrac(a: Double?, b: Double?): Float? =
    if (a == null || b == null || b <= 0) null else (a / b).toFloat()

/**
 * Map every dial to its current 0..1 fraction (percent readings divided by 100), or null
 * when the reading is absent.
 */
private fun monitorScreenFractions(m: PcMonitor): Map<String, Float?> = mapOf(
    "gpu" to m.gpuUtil?.let { (it / 100).toFloat() },
    "vram" to monitorScreenFrac(m.vramUsed, m.vramTotal),
    "ram" to monitorScreenFrac(m.ramUsed, m.ramTotal),
    "temp" to m.temp?.let { (it / 100).toFloat() },
    "power" to monitorScreenFrac(m.power, m.powerLimit),
    "fan" to m.fan?.let { (it / 100).toFloat() },
    "disk" to monitorScreenFrac(m.diskUsed, m.diskTotal),
)

/** "42%" from a 0..1 fraction, or an em-dash when the reading is absent. */
private fun monitorScreenPct(x: Float?): String = x?.let { "${(it * 100).roundToInt()}%" } ?: "—"

/** "12 / 24 GB" used/total string, or "" when either side is absent. */
private fun monitorScreenUsed(a: Double?, b: Double?): String =
    if (a != null && b != null) "${gb(a)} / ${gb(b)} GB" else ""

/** A toolbar icon from the app's drawables. */
@Composable
private fun PhIcon(icon: Int) = Icon(painterResource(icon), null, Modifier.size(24.dp))

/** Muted icon + text row; shows nothing when the text is blank. */
@Composable
private fun Fact(icon: Int, text: String?) {
    // Returning before the Row means an absent reading, such as the "" from monitorScreenUsed,
    // takes no space at all.
    if (text.isNullOrBlank()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, since the text beside it carries the meaning.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        // One line with an ellipsis keeps every fact row the same height.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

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

/** Rounded card with an icon and title header above its content. */
@Composable
private fun MonitorCard(
    icon: Int,
    title: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes last so the content sits inside the 1dp border rather than under it.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Appearance.card)
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description keeps screen readers from announcing the icon; the title
            // text beside it carries the meaning.
            Icon(painterResource(icon), null, Modifier.size(24.dp), tint = Orange)
            Spacer(Modifier.width(10.dp))
            // Single-line title; long titles are ellipsized.
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Content is laid out in this same Column, 10dp below the header.
        Spacer(Modifier.height(10.dp))
        content()
    }
}
