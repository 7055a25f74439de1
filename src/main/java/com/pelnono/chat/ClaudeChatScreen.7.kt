package com.pelnono.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File

/** Loads a picture off the main thread on first view, reserving space so the chat never jumps. */
@Composable
private fun ClaudePicture(
  vm: ChatViewModel,
  name: String,
  chat: String,
  onOpen: (androidx.compose.ui.graphics.ImageBitmap) -> Unit = {},
) {
  // Keyed on name, so a new picture starts from the placeholder.
  var pic by remember(name) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
  val ctx = androidx.compose.ui.platform.LocalContext.current
  androidx.compose.runtime.LaunchedEffect(name) {
    pic = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
      loadPicture(name, ctx, vm, chat)
    }
  }
  // A local copy lets the null check smart-cast the delegated state.
  val shown = pic
  if (shown == null) {
    // Reserve roughly the picture's space while it loads - the
    // chat must not jump.
    Box(
      Modifier.size(120.dp).padding(bottom = 4.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant),
    )
  } else {
    Image(
      bitmap = shown,
      contentDescription = "Picture from your PC — tap to see it full screen",
      modifier = Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp)
        .clip(RoundedCornerShape(12.dp))
        .clickable { onOpen(shown) },
    )
  }
}

/** Folder in filesDir where pictures are kept on disk. */
private fun keptDir(ctx: android.content.Context) =
  File(ctx.filesDir, "remote-pictures").apply { mkdirs() }

/** Writes a sent picture into the kept folder; returns its "kept:" name, or null if that fails. */
private fun keepSentPicture(ctx: android.content.Context, base64: String, index: Int): String? {
  // Bad base64 or a failed write gives null.
  return runCatching {
    // The index keeps names distinct when several pictures are kept in the same millisecond.
    val name = "sent-${System.currentTimeMillis()}-$index.jpg"
    File(keptDir(ctx), name).writeBytes(android.util.Base64.decode(base64, android.util.Base64.DEFAULT))
    "kept:$name"
  }.getOrNull()
}

/**
 * Only the last path segment is used, so the lookup stays inside the kept folder. Returns null if
 * the file is missing or does not decode.
 */
internal fun keptPicture(ctx: android.content.Context, name: String): androidx.compose.ui.graphics.ImageBitmap? =
  BitmapFactory.decodeFile(File(keptDir(ctx), name.removePrefix("kept:").substringAfterLast('/')).path)
    ?.asImageBitmap()

/**
 * How many user and assistant messages in a saved Claude chat contain [query],
 * ignoring case. Returns 0 when the chat file is missing, the query is blank,
 * or reading fails.
 */
fun claudeHits(ctx: android.content.Context, title: String, query: String): Int {
  return runCatching {
    val q = query.trim().lowercase()
    // Any character other than a letter, digit, '-' or '_' becomes '_', and the result is capped
    // at 60 characters.
    val safe = title.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("").take(60)
    // The hex hash of the full title keeps files apart when two titles clean to the same 60
    // characters.
    val file = File(File(ctx.filesDir, "remote-chats"), "${safe}_${Integer.toHexString(title.hashCode())}.json")
    if (!file.exists()) return 0
    // A blank query would match every message, since contains("") is always true.
    if (q.isEmpty()) return 0
    val arr = org.json.JSONArray(file.readText())
    (0 until arr.length()).count { i ->
      val m = arr.getJSONObject(i)
      (m.optString("role") in setOf("user", "assistant")) &&
        m.optString("text").lowercase().contains(q)
    }
  }.getOrDefault(0)
}
