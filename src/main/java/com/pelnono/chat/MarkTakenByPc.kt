package com.pelnono.chat

/** Record a message as taken by the PC once. */
internal suspend fun markTakenByPc(vm: ChatViewModel, msgId: String) {
    // Checking first keeps each id in takenByPc at most once.
    if (msgId !in vm.takenByPc) vm.takenByPc.add(msgId)
}
