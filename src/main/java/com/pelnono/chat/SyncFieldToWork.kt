package com.pelnono.chat

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/** Changes in the field flow into the work's input, and a pasted table is recognised here. */
private suspend fun syncFieldToWork(
    field: TextFieldState, fromField: Array<String?>, work: ChatWork
) {
    // drop(1) skips the text the field holds at start, so only later edits reach the work.
    snapshotFlow { field.text.toString() }.drop(1).collect { t ->
        fromField[0] = t  // remember what came from the field itself
        val pasted = pastedTable(work.input, t)
        if (pasted != work.input) work.input = pasted
    }
}
