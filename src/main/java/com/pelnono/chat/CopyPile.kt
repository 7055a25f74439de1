package com.pelnono.chat

import androidx.compose.runtime.mutableStateListOf

/**
 * Selection model for multi-copy: each tap of the copy button stacks
 * that message onto the clipboard and adds it to the pile; tapping a
 * piled message takes it back off. When the clipboard no longer holds
 * the clip we set, the pile is dropped.
 */
object CopyPile {
  private val pile = mutableStateListOf<Pair<String, String>>() // key -> text
  private var ours = -1L // stamp of the clip we last set (-1 = none)

  fun has(key: String) = pile.any { it.first == key }

  val count get() = pile.size

  // Empties the pile and wipes the clipboard.
  fun clear(ctx: android.content.Context) {
    pile.clear()
    val cm = ctx.getSystemService(android.content.ClipboardManager::class.java) ?: return
    // API 28+ can clear the clip; older versions overwrite it with empty text.
    if (android.os.Build.VERSION.SDK_INT >= 28) {
      runCatching { cm.clearPrimaryClip() }
    } else {
      cm.setPrimaryClip(android.content.ClipData.newPlainText("", ""))
    }
    ours = -1L
  }

  // Drops the pile if the clipboard no longer holds the clip we set.
  fun recheck(ctx: android.content.Context) {
    // With nothing to drop, skip the clipboard read.
    if (pile.isEmpty()) return
    val cm = ctx.getSystemService(android.content.ClipboardManager::class.java) ?: return
    if (stamp(cm) != ours) pile.clear()
  }

  /**
   * Timestamp of the current primary clip, or -1 if there is none or
   * it can't be read.
   */
  private fun stamp(cm: android.content.ClipboardManager): Long = runCatching {
    cm.primaryClipDescription?.timestamp ?: -1L
  }.getOrDefault(-1L)

  /**
   * Toggles one message in or out of the pile and puts the joined pile
   * on the clipboard, or clears the clipboard when the pile empties.
   * Returns true if the message was added.
   */
  fun tap(ctx: android.content.Context, key: String, text: String): Boolean {
    val cm = ctx.getSystemService(android.content.ClipboardManager::class.java) ?: return false
    // A different clip timestamp means our clip was replaced.
    if (pile.isNotEmpty() && stamp(cm) != ours) pile.clear()
    val nowPiled = !has(key)
    // Adding only when absent keeps each key in the pile at most once.
    if (nowPiled) pile.add(key to text) else pile.removeAll { it.first == key }
    if (pile.isEmpty()) {
      // Same clearing as clear() above.
      if (android.os.Build.VERSION.SDK_INT >= 28) {
        runCatching { cm.clearPrimaryClip() }
      } else {
        cm.setPrimaryClip(android.content.ClipData.newPlainText("", ""))
      }
      ours = -1L
    } else {
      // Texts join in tap order with a blank line between them: "a" then "b" gives "a\n\nb".
      cm.setPrimaryClip(android.content.ClipData.newPlainText("Ember", pile.joinToString("\n\n") { it.second }))
      // Read after setting, so ours matches the new clip; if the stamp is unreadable, both sides
      // stay -1 and the pile is kept.
      ours = stamp(cm)
    }
    return nowPiled
  }
}
