package com.pelnono.chat

/** Opens the local chat bound to a PC chat and selects the desktop model for it.
 *  loaded != null: show that existing chat. loaded == null: start a new chat and
 *  reset both of its synced marks to 0. */
fun openPcChat(loaded: Pair<Long, List<SavedMsg>>?, vm: ChatViewModel, existing: String, title: String, pcId: String) {
  if (loaded != null) {
    Speaker.stop()
    vm.showChat(existing, loaded)
    vm.customTitle = title
    // Must come after showChat, since currentChatId is read here; the chat and title are bound
    // both ways.
    vm.settings.setPcChat(vm.currentChatId, title); vm.settings.setLocalForPc(title, vm.currentChatId)
    if (pcId.isNotBlank()) vm.settings.setPcChatId(vm.currentChatId, pcId)
  } else {
    vm.newChat()
    vm.customTitle = title
    vm.settings.setPcChat(vm.currentChatId, title); vm.settings.setLocalForPc(title, vm.currentChatId)
    if (pcId.isNotBlank()) vm.settings.setPcChatId(vm.currentChatId, pcId)
    // Both synced marks, for true and false, start at 0 for a new chat.
    vm.settings.setPcSynced(vm.currentChatId, true, 0); vm.settings.setPcSynced(vm.currentChatId, false, 0)
  }
  vm.settings.lastRemoteChat = title
  vm.selectModel(ModelChoice(Provider.DESKTOP, "claude-desktop/$title"))
  // Runs after the desktop model for this title is selected.
  vm.syncPcChat()
}
