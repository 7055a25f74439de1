package com.pelnono.chat

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/**
 * This is the full-screen live view. Back, the close button and the phase label all act on the
 * shared Conversation state.
 */
internal val LiveScreenAnimatedContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    // Back leaves the conversation.
    BackHandler { Conversation.end() }

    val phase = Conversation.phase
    val accent = MaterialTheme.colorScheme.primary

    // The voice curve from the microphone, so the orb moves with the user. Smoothed just enough that a
    // single pop doesn't bump it.
    val voice by
        animateFloatAsState(
            targetValue =
                if (phase == Conversation.Phase.LISTENING && Dictation.on) Dictation.loudness else 0f,
            animationSpec = tween(durationMillis = 120),
            label = "voice",
        )
    val ripple by
        animateFloatAsState(
            targetValue =
                when (phase) {
                    // The ripple strength is only passed to the drawn rings on older devices; the
                    // shader path never reads it.
                    Conversation.Phase.SPEAKING -> 0.1f
                    Conversation.Phase.SENT -> 0.04f
                    else -> 0.025f
                },
            animationSpec = tween(durationMillis = 600),
            label = "ripple",
        )

    // Only the 2D rings need a running clock; the fire's shader has its own. Six seconds a pass.
    val clock = rememberInfiniteTransition(label = "clock")
    val t by
        clock.animateFloat(
            initialValue = 0f,
            targetValue = (2 * Math.PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(durationMillis = 6000, easing = LinearEasing)),
            label = "t",
        )

    // The fire's size follows the state: a held breath while the model thinks, a living inhale while
    // the user talks. Eased so it inhales and exhales rather than stepping.
    val heat by
        animateFloatAsState(
            targetValue =
                when (phase) {
                    // While listening, heat runs from a 0.3 floor upward with the smoothed voice:
                    // a voice of 0.5 gives 0.3 + 0.35 = 0.65. Voice is already eased over 120 ms
                    // and heat adds another 150 ms on top.
                    Conversation.Phase.LISTENING -> 0.3f + voice * 0.7f
                    // Thinking holds the flame steady at 0.4, just above the 0.3 idle size, so the
                    // wait reads as distinct from silence.
                    Conversation.Phase.SENT -> 0.4f
                    else -> 0.3f
                },
            animationSpec = tween(durationMillis = 150),
            label = "heat",
        )

    // Tapping anywhere stops a reply that is being spoken; in other phases the tap does nothing.
    val tapToStop = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier.fillMaxSize()
                .background(Color.Black)
                .clickable(interactionSource = tapToStop, indication = null) {
                    // The phase checked here is the one from the latest composition, because the
                    // modifier and its lambda are rebuilt on each recomposition.
                    if (phase == Conversation.Phase.SPEAKING) {
                        // Barging in is two things at once: the voice stops, and the track ends.
                        Speaker.stop()
                        VoiceTrack.close()
                    }
                }
    ) {
        // The flame itself. 33 is the floor for AGSL; below it the rings are drawn instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The talking flag is true only while a reply is being spoken.
            Fireplace(heat = heat, talking = phase == Conversation.Phase.SPEAKING, modifier = Modifier.fillMaxSize())
        } else {
            // On older devices the rings sit in a centred square 80% of the screen width.
            Box(Modifier.align(Alignment.Center).fillMaxWidth(0.8f).aspectRatio(1f)) {
                // t sweeps 0 to 2π radians once every 6 seconds and then wraps to 0, so the ring
                // motion loops.
                Canvas(modifier = Modifier.fillMaxSize()) { ember(this, accent, phase, t, voice, ripple) }
            }
        }

        // State label and the one control that matters: end the conversation.
        Column(
            modifier =
                Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without an installed voice every reply is silent, so say so here.
            if (Speaker.needsVoice) {
                Text(
                    text = "Your phone has no voice to read replies with. Install one in Settings.",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
                // This gap exists only when the voice warning is shown.
                Spacer(modifier = Modifier.height(12.dp))
            }

            Text(
                text =
                    when (phase) {
                        Conversation.Phase.LISTENING -> "Listening…"
                        Conversation.Phase.SENT -> "Thinking…"
                        Conversation.Phase.SPEAKING -> "Tap to interrupt"
                        // With no else branch, adding a phase makes this when fail to compile
                        // until that phase gets a label.
                        Conversation.Phase.OFF -> ""
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp,
            )
            Spacer(modifier = Modifier.height(24.dp))
            IconButton(
                onClick = { Conversation.end() },
                modifier = Modifier.size(64.dp),
                colors =
                    IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
            ) {
                // The button shows only an icon, so this description is its only spoken label.
                Icon(imageVector = Icons.Default.Close, contentDescription = "End conversation")
            }
        }
    }
}
