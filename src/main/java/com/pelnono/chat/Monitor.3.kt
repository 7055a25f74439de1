package com.pelnono.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api

private val Orange = Color(0xFFFF7A1A)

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
            val m = withContext(Dispatchers.IO) { fetchMonitor(vm, pc) }
            // Set on every poll, so a failed poll flips the status to offline while now keeps the
            // last good sample on the dials.
            reached = m != null
            if (m != null) {
                now = m
                val fracs = fractions(m)
                // Only keys returned by fractions() survive, so a metric that drops out loses its
                // history. A null fraction appends nothing but keeps the existing trace. At one
                // poll every 2 s, 40 samples cover about 80 s.
                seen = fracs.mapValues { (k, v) ->
                    (seen[k].orEmpty() + listOfNotNull(v)).takeLast(40)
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
        val f = fractions(data)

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

            // Each tile's trace key must match a key from fractions(), or its trace stays empty.
            val tiles = listOf(
                Tile(R.drawable.ic_m_cpu, tr("GPU"), f["gpu"],
                    data.gpuUtil?.let { "${it.roundToInt()}%" } ?: "—", tr("GPU usage"), "gpu", Orange),
                Tile(R.drawable.ic_m_memory, tr(if (data.unified) "Unified memory" else "VRAM"), f["vram"],
                    pct(f["vram"]), used(data.vramUsed, data.vramTotal), "vram", Color(0xFF34C759)),
                Tile(R.drawable.ic_m_memory, tr("RAM"), f["ram"],
                    pct(f["ram"]), used(data.ramUsed, data.ramTotal), "ram", Color(0xFF2E9BFF)),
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
                    Dial(f["disk"], pct(f["disk"]), used(data.diskUsed, data.diskTotal),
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
