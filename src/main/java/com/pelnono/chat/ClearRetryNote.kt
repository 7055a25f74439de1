package com.pelnono.chat

/** Drop the retry/waiting note now that the message landed. */
internal suspend fun clearRetryNote(work: ChatWork) {
    // Only notes starting with these translated texts are cleared; any other note stays.
    if (work.note.startsWith(tr("Couldn't send, trying again")) ||
        work.note.startsWith(tr("Waiting for a connection, it will send by itself"))
    ) work.note = ""
}
