package com.pelnono.chat

/** Record a message as queued on the PC once. */
internal suspend fun markQueuedOnPc(vm: ChatViewModel, msgId: String) {
    // Checking first keeps each id in queuedOnPc at most once.
    if (msgId !in vm.queuedOnPc) vm.queuedOnPc.add(msgId)
}
