package com.pelnono.chat

import android.app.Application

/** Appends a reply to its owner chat on disk unless a message with the same id
 *  is already there, then refreshes the chat list. */
fun keepStrayReply(ctx: Application, owner: String, saved: SavedMsg, vm: ChatViewModel) {
  // No stored chat for owner means nothing is saved.
  val had = ChatStore.load(ctx, owner) ?: return
  // Skipping an existing id stops repeated calls from appending the same reply twice.
  if (had.second.any { it.id == saved.id }) return
  ChatStore.save(ctx, owner, had.first, had.second + saved, ChatStore.customTitle(ctx, owner), ChatStore.agents(ctx, owner))
  vm.main.post { vm.refreshChats() }
}
