/*
 * Save button that stores the trimmed typed text as yourName, closes editing, then calls
 * keyChanged(Provider.DESKTOP) on the view model.
 */
package com.pelnono.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveNameButton(
    private val vm: ChatViewModel,
    private val typed: MutableState<String>,
    private val naming: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Whitespace-only input saves as an empty name, which the name row then shows as Not set.
        TextButton(onClick = {
            vm.settings.yourName = typed.value.trim(); naming.value = false; vm.keyChanged(Provider.DESKTOP)
        }) { Text(tr("Save")) }
    }
}
