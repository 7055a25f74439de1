package com.pelnono.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.material3.Text

/** Accessors for the screen's current monitor snapshot. */
private fun monitorScreenReadNow(nowDelegate: MutableState<PcMonitor>) = nowDelegate.value

private fun monitorScreenWriteNow(nowDelegate: MutableState<PcMonitor>, monitor: PcMonitor) {
    val setValueReceiver = nowDelegate
    setValueReceiver.value = monitor
}

private fun monitorScreenReadReached(reachedDelegate: MutableState<Boolean?>) = reachedDelegate.value

/**
 * Null is stored as is, a third value distinct from false.
 */
private fun monitorScreenWriteReached(reachedDelegate: MutableState<Boolean?>, b: Boolean?) {
    val setValueReceiver = reachedDelegate
    setValueReceiver.value = b
}

/** Accessors for the per-key history of readings. */
private fun monitorScreenReadSeen(seenDelegate: MutableState<Map<String, List<Float>>>) = seenDelegate.value

/**
 * Assigning a new value is what updates readers of this state, so pass a new map rather than
 * changing the current one.
 */
private fun monitorScreenWriteSeen(seenDelegate: MutableState<Map<String, List<Float>>>, map: Map<String, List<Float>>) {
    val setValueReceiver = seenDelegate
    setValueReceiver.value = map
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
