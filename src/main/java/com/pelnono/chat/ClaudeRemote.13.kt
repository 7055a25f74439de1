package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Card for one PC file entry: the file name, a status line, and a button that starts the download.
@Composable
fun PcFileCard(vm: ChatViewModel, name: String, chat: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on name, so a card reused for another entry starts with an empty status; empty means
    // no status line is drawn.
    var state by remember(name) { mutableStateOf("") }
    // Keeps only the text after the last ':', so "pc:docs/a.txt" shows as "docs/a.txt"; a name
    // without ':' is used whole.
    val file = name.substringAfterLast(':')
    Row(
        Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📄", fontSize = 18.sp); Spacer(Modifier.width(8.dp))
        // Weight gives the column only the width left beside the icon and button, so a long name
        // ellipsizes on one line instead of pushing the button off the card.
        Column(Modifier.weight(1f)) {
            Text(file, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (state.isNotEmpty()) com.pelnono.chat.Text(state, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        TextButton(onClick = {
            state = tr("Downloading…")
            scope.launch { pcFileDownload(ctx, file, vm, name, chat) { state = it } }
        }) { }
    }
}

private fun safeBtn(prefix: String, file: String): String {
    // Buttons carry only a short quoted `<prefix>:700` token; the file name itself
    // is never embedded in the message.
    return "\"$prefix:700\""
}
