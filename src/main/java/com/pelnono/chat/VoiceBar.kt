/*
 * Draws a slim player for whatever VoiceTrack currently holds, and routes read-aloud presses
 * between VoiceTrack and Speaker. VoiceBar reads the track's id, playing, making, wave, position,
 * duration and note as it composes, and sends play, seek, save and close actions back to it.
 * Saving to MP3 runs on the IO dispatcher, and the string it returns replaces the track's note for
 * four seconds. readAloud picks between toggling the held track, stopping live speech, or opening
 * a new track, and falls back to Speaker.speak when opening fails.
 */
package com.pelnono.chat

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

/**
 * The current voice track, rendered as a slim player: a play button,
 * a scrubable waveform, and the clock.
 */
@Composable
fun VoiceBar() {
    // With no track open, the whole bar is left out of the layout.
    if (VoiceTrack.id == null) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // saving blocks a second export while one runs, and said holds the text returned by the last
    // save.
    var saving by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf("") }

    // Keyed on said, so a new non-empty message starts a four-second timer, and clearing it
    // relaunches the effect, which then does nothing.
    LaunchedEffect(said) {
        if (said.isNotEmpty()) {
            delay(4000)
            said = ""
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { VoiceTrack.toggle() },
                enabled = !VoiceTrack.making,
            ) {
                Icon(
                    painterResource(
                        if (VoiceTrack.playing) R.drawable.ic_pause else R.drawable.ic_play,
                    ),
                    if (VoiceTrack.playing) "Pause" else "Play",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            val wave = VoiceTrack.wave
            // A zero duration gives 0 instead of dividing by zero; position 30000 of duration
            // 120000 gives 0.25.
            val progress = if (VoiceTrack.duration > 0) {
                VoiceTrack.position.toFloat() / VoiceTrack.duration
            } else 0f
            val live = MaterialTheme.colorScheme.primary
            val dim = MaterialTheme.colorScheme.onSurfaceVariant
            Box(
                Modifier.weight(1f).height(40.dp)
                    .pointerInput(VoiceTrack.duration) {
                        detectTapGestures { p ->
                            VoiceTrack.seekTo((p.x / size.width * VoiceTrack.duration).toInt())
                        }
                    }
                    .pointerInput(VoiceTrack.duration) {
                        // Drags seek continuously with the same x-to-time mapping as taps.
                        detectHorizontalDragGestures { change, _ ->
                            VoiceTrack.seekTo(
                                (change.position.x / size.width * VoiceTrack.duration).toInt(),
                            )
                        }
                    },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Without a waveform, a flat row of 48 bars at 12% height is drawn.
                    val bars = wave ?: FloatArray(48) { 0.12f }
                    // Each bar gets an equal slot and fills 55% of it, at least 1.5 px, centered
                    // in the slot. For example, 480 px across 48 bars gives a slot of 10, a bar of
                    // 5.5, and bar 0 starting at x 2.25.
                    val gap = size.width / bars.size
                    val barWidth = (gap * 0.55f).coerceAtLeast(1.5f)
                    bars.forEachIndexed { i, h ->
                        val height = (size.height * h).coerceAtLeast(2f)
                        val x = i * gap + (gap - barWidth) / 2
                        // Bar i is lit when i/size is at most progress, so at 0.25 with 48 bars,
                        // bars 0 to 12 are lit, and bar 0 is lit even at zero progress.
                        val color = if (i.toFloat() / bars.size <= progress) live
                        else dim.copy(alpha = 0.45f)
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(x, (size.height - height) / 2),
                            size = Size(barWidth, height),
                            cornerRadius = CornerRadius(barWidth / 2, barWidth / 2),
                        )
                    }
                }
            }

            // Shows an ellipsis while the track is still being made, otherwise the elapsed and
            // total clock.
            Text(
                if (VoiceTrack.making) "…"
                else "${clockOf(VoiceTrack.position)} / ${clockOf(VoiceTrack.duration)}",
                Modifier.padding(horizontal = 6.dp),
                color = dim,
                fontSize = 11.sp,
            )

            // Bounce the track to an MP3 file.
            IconButton(
                onClick = {
                    if (!saving) {
                        // Set before launching so a repeat tap is ignored even before the button
                        // recomposes as disabled.
                        saving = true
                        scope.launch {
                            // saveMp3 runs off the main thread, and its result string becomes the
                            // line shown under the bar.
                            said = withContext(Dispatchers.IO) { VoiceTrack.saveMp3(ctx) }
                            saving = false
                        }
                    }
                },
                enabled = !VoiceTrack.making && !saving,
            ) {
                // A small spinner replaces the download icon while the export runs.
                if (saving) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Icon(
                        painterResource(R.drawable.ic_download),
                        "Save as MP3",
                        tint = dim,
                    )
                }
            }

            IconButton(onClick = { VoiceTrack.close() }) {
                Icon(Icons.Default.Close, "Close the player", tint = dim)
            }
        }

        // The save result while it lasts, otherwise the track's note.
        val line = said.ifEmpty { VoiceTrack.note }
        // Nothing is shown when neither a save result nor a note exists.
        if (line.isNotEmpty()) {
            Text(
                line,
                Modifier.padding(start = 12.dp, bottom = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Truncates to whole seconds and never wraps into hours, so 125400 ms gives "2:05" and 4000000 ms
 * gives "66:40".
 */
private fun clockOf(ms: Int): String {
    val s = ms / 1000
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/**
 * One switch that never double-plays: pressing a control always means
 * "start or stop this message", whichever engine holds it.
 */
fun readAloud(
    ctx: Context,
    id: String,
    text: String,
    name: String = "",
    voice: String? = null,
) {
    // The track already holds this message: play or pause it.
    if (VoiceTrack.holds(id)) {
        // A second press on the held message plays or pauses rather than reopening it.
        VoiceTrack.toggle()
        return
    }
    if (Speaker.speakingId == id) {
        // Pressing a message that live speech is reading stops it instead of starting a track.
        Speaker.stop()
        return
    }
    // Any live speech of a different message is stopped before this one starts.
    Speaker.stop()
    // Fall back to live speech when no track opens for this message.
    if (!VoiceTrack.open(ctx, id, text, name, voice)) Speaker.speak(id, text, voice)
}

/** True while this message is being read aloud on either engine. */
fun isReading(id: String) = (VoiceTrack.holds(id) && VoiceTrack.playing) ||
    Speaker.speakingId == id
