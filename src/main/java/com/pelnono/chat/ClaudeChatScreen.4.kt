package com.pelnono.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Icon button for a turn action; the copy action briefly shows a check mark after a click.
@Composable
private fun ClaudeAction(icon: Int, label: String, onClick: () -> Unit) {
    val isCopy = icon == R.drawable.ic_copy
    var justDone by remember { mutableStateOf(false) }
    // Keyed on justDone, so a repeat click while the check shows leaves the key unchanged and does
    // not restart the timer; the icon reverts 1400 ms after the first click.
    LaunchedEffect(justDone) {
        if (justDone) {
            delay(1400)
            justDone = false
        }
    }
    // Keyed on onClick so a new callback replaces the remembered lambda instead of calling a stale
    // one.
    val click: () -> Unit = remember(isCopy, onClick) {
        {
            onClick()
            if (isCopy) justDone = true
        }
    }
    IconButton(onClick = click, modifier = Modifier.size(36.dp)) {
        if (isCopy && justDone) {
            Icon(Icons.Default.Check, contentDescription = "Copied", modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary)
        } else {
            Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
