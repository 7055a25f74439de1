/*
 * Single-line outlined field bound to the shared typed state, so each edit is written straight
 * into it, with a translated placeholder shown while empty.
 */
package com.pelnono.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameTextField(private val typed: MutableState<String>) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(value = typed.value, onValueChange = { typed.value = it }, singleLine = true,
            placeholder = { Text(tr("e.g. Alex")) })
    }
}
