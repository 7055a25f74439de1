package com.pelnono.chat

/** Answer what the PC is asking for this session with the pressed choice. */
fun answerRemote(vm: ChatViewModel, title: String, pressed: String): Result<Unit> =
    runCatching { answerAsking(vm.settings, title, pressed) }
