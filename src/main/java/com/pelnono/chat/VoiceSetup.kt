/*
 * Builds the voice-setup prompt shown when speech has no usable voice. voiceProblem turns
 * Speaker.systemVoice into a message, VoiceOptions offers the install buttons, and NeedVoiceDialog
 * puts both in a dialog. The dialog is shown only while Speaker.needsVoice is true, and every way
 * out of it sets that flag back to false.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/** The problem with the voice we can see, if any. */
fun voiceProblem(): String? = when (Speaker.systemVoice) {
    Speaker.SystemVoice.NO_ENGINE -> "This device has no built-in voice."
    Speaker.SystemVoice.NO_LANGUAGE -> "This device's voice isn't installed for your language."
    else -> null
}

/** The voices the user can install — Kokoro when a pack is available, and the system voice. */
@Composable
fun VoiceOptions(vm: ChatViewModel, onDone: () -> Unit = {}) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val pack = KokoroVoice.pack
        // Without a Kokoro pack, only the system-voice button is shown.
        if (pack != null) {
            Button(
                onClick = {
                    vm.toggleKokoro(true)
                    vm.installKokoro()
                    onDone()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = vm.kokoroProgress == null
            ) {
                Column {
                    // The pack title is translated on its own, then placed into the translated
                    // format string.
                    Text(tr("Download %s").format(tr(pack.title)), fontWeight = FontWeight.SemiBold)
                    Text(
                        tr("Offline option · works on every device · %s MB").format(pack.sizeMb),
                        fontSize = 12.sp
                    )
                }
            }
        }
        OutlinedButton(
            onClick = {
                Speaker.installSystemVoice(ctx)
                onDone()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Install your device's voice")
        }
    }
}

/** Why there's no voice, plainly, and how to get one. */
@Composable
fun NeedVoiceDialog(vm: ChatViewModel) {
    // Returns without drawing anything, so callers can include this dialog unconditionally.
    if (!Speaker.needsVoice) return
    AlertDialog(
        onDismissRequest = { Speaker.needsVoice = false },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { Speaker.needsVoice = false }) { Text("Not now") }
        },
        title = { Text("This phone has no speaking voice") },
        text = {
            Column {
                // With NO_ENGINE and untranslated text, this reads "This device has no built-in
                // voice. Pick one:". With no known problem, only " Pick one:" is shown.
                Text("${voiceProblem()?.let { tr(it) } ?: ""}${tr(" Pick one:")}", modifier = Modifier.padding(bottom = 12.dp))
                // onDone clears the flag, so picking either option also closes the dialog.
                VoiceOptions(vm, onDone = { Speaker.needsVoice = false })
            }
        }
    )
}
