package com.pelnono.chat

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd

/** Puts the work's input back into the field when it changed elsewhere, cursor at the end. */
private fun restoreFieldFromWork(work: ChatWork, fromField: Array<String?>, field: TextFieldState) {
    // Text that came from the field, or that it already shows, is not set again, which keeps the
    // cursor.
    if (work.input != fromField[0] && field.text.toString() != work.input) {
        fromField[0] = work.input
        field.setTextAndPlaceCursorAtEnd(work.input)
    }
}
