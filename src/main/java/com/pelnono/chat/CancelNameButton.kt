/*
 * Draws a Cancel button that ends name editing by clearing the shared naming flag, so nothing
 * typed gets saved.
 */
package com.pelnono.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelNameButton(private val naming: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { naming.value = false }) { Text(tr("Cancel")) }
    }
}
