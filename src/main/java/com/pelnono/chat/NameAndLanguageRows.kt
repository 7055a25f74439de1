/*
 * Draws the name and language settings rows. The name row shows the saved name, or a translated
 * Not set when it is blank, and tapping it sets the shared naming flag to open editing. The
 * language row opens a dropdown controlled by langOpen, listing each pair as a code and a display
 * name.
 */
package com.pelnono.chat

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The Your-name and Language rows. */
internal class NameAndLanguageRows(
    private val vm: ChatViewModel,
    private val naming: MutableState<Boolean>,
    private val langs: List<Pair<String, String>>,
    private val chosen: String,
    private val langOpen: MutableState<Boolean>,
    private val ctx: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsNavRow(R.drawable.ic_person, "Your name", "How Ember addresses you",
            vm.settings.yourName.ifBlank { tr("Not set") }) { naming.value = true }
        SettingsDivider()
        // The Box anchors the dropdown to the language row.
        Box {
            // The label is the name paired with chosen, or empty when no pair matches it.
            SettingsNavRow(R.drawable.ic_globe, "Language", tr("16 languages"),
                langs.firstOrNull { it.first == chosen }?.second.orEmpty()) { langOpen.value = true }
            DropdownMenu(expanded = langOpen.value, onDismissRequest = { langOpen.value = false }) {
                // Picking the current code only closes the menu, and with a non-Activity context
                // the choice is stored without recreating.
                langs.forEach { (code, name) ->
                    DropdownMenuItem(text = { Text(name) }, onClick = {
                        langOpen.value = false
                        // The pick is kept, and the new activity's words follow it.
                        if (code != chosen) { AppLanguage.choose(ctx, code); (ctx as? Activity)?.recreate() }
                    })
                }
            }
        }
    }
}
