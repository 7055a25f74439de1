/*
 * Bottom sheet that edits who answers in the current chat by reading and writing the view model's
 * agent settings directly. It builds the agent list from the main model plus alsoAsk, then
 * resolves who answers first and who leads against that list. Each model row switches the main
 * agent on tap, and its checkbox adds the model to or drops it from alsoAsk. Reply mode appears
 * once more than one agent takes part; order, chat mode and lead appear only in turns. A local
 * note carries the one refusal message.
 */
package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The chat's agents, opened from "Choose who answers": tap a model to switch to it, tick more to
 * have them join. With several agents it also sets how they reply (together or in turns) and, in
 * turns, who answers first, the chat mode and who leads or reports back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatAgentsPanel(vm: ChatViewModel, choices: List<ModelChoice>, onDismiss: () -> Unit, onAdd: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // note holds the red line shown under the model list. Any row tap clears it, and so does a
    // checkbox tap on a model that isn't the main one.
    var note by remember { mutableStateOf("") }
    // main pairs vm.active with vm.activeModel; the row check below compares vm.active against
    // each choice's provider.
    val main = ModelChoice(vm.active, vm.activeModel)
    // Everyone taking part, in the order the view model asks them; the first and the lead fall
    // back to the main agent as it does.
    val agents = (listOf(main) + vm.alsoAsk).distinctBy { it.model }
    // If vm.chatFirst names no model in agents, for example one since unticked, first falls back
    // to main. That way the "Answers first" label and the order radio always mark someone.
    val first = agents.find { it.model == vm.chatFirst } ?: main
    val lead = agents.find { it.model == vm.chatLead } ?: main
    // inTurns stays false for a lone agent even when together is false, so a solo chat never shows
    // the turn sections.
    val inTurns = agents.size > 1 && !vm.together
    // skipPartiallyExpanded opens the sheet at full height straight away, with no half-height
    // stop.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tr("Chat agents"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(tr("Tap a model to switch to it · tick more to have them join"), color = muted, fontSize = 12.sp)
                }
                TextButton(onClick = onDismiss) { Text(tr("Close")) }
            }
            // isMain matches on both model and provider, so the same model under another provider
            // is a separate, unticked row. agents deduplicates by model alone, though, so such a
            // pair counts once there.
            choices.forEach { c ->
                val isMain = c.model == main.model && c.provider == main.provider
                // The checkbox is always shown ticked for the main agent, whatever alsoAsk holds.
                // Tapping it there only sets the note and changes nothing; on any other model it
                // toggles alsoAsk and clears the note.
                Row(Modifier.fillMaxWidth().clickable { note = ""; vm.switchTo(c) }, verticalAlignment = Alignment.CenterVertically) {
                    // The agent answering can't be unticked on its own: another has to answer.
                    Checkbox(isMain || vm.isAlsoAsked(c), { note = if (isMain) tr("Tick another model first: a chat needs one to answer it.") else ""; if (!isMain) vm.toggleAlsoAsk(c) })
                    Column {
                        Text(replyName(c.model) + " · " + c.provider.title)
                        // The "Answers first" mark appears only in turns, since in together mode
                        // all agents reply at once.
                        if (inTurns && c.model == first.model) Text(tr("Answers first"), color = muted, fontSize = 12.sp)
                    }
                }
            }
            if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            // "In turns" reads as selected whenever together is false, which is the state in which
            // the turn sections below appear.
            if (agents.size > 1) {
                AgentsHeading("Reply mode")
                AgentsChoice(tr("Together"), tr("All agents reply at once"), vm.together) { vm.together = true }
                AgentsChoice(tr("In turns"), tr("Agents respond one after another"), !vm.together) { vm.together = false }
            }
            // Each order pick goes through vm.answerFirst, and each mode pick writes vm.chatMode
            // directly.
            if (inTurns) {
                AgentsHeading("Who answers first")
                agents.forEach { a -> AgentsChoice(replyName(a.model), "", a.model == first.model) { vm.answerFirst(a) } }
                AgentsHeading("Chat mode")
                val mode = vm.chatMode
                // Equal is selected for any mode other than "boss" or "discussion", including an
                // empty or unknown value. A chat whose mode was never set therefore reads as
                // Equal.
                AgentsChoice(tr("Equal"), tr("Every agent answers in full"), mode != "boss" && mode != "discussion") { vm.chatMode = "equal" }
                AgentsChoice(tr("Boss"), tr("One agent leads, the others comment briefly"), mode == "boss") { vm.chatMode = "boss" }
                AgentsChoice(tr("Discussion"), tr("The agents talk it over, then one reports back"), mode == "discussion") { vm.chatMode = "discussion" }
                // The lead section only appears for boss or discussion, under a heading that names
                // the role. A pick writes the model into vm.chatLead; if chatLead later names no
                // current agent, lead falls back to main as above.
                if (mode == "boss" || mode == "discussion") {
                    AgentsHeading(if (mode == "boss") "Who leads" else "Who reports back")
                    agents.forEach { a -> AgentsChoice(replyName(a.model), "", a.model == lead.model) { vm.chatLead = a.model } }
                }
            }
            // Claude on the PC joins this chat: the conversation so far starts a chat there.
            if (vm.pcHas("claude-desktop") && vm.claudeOnPc().isBlank()) Text(tr("Claude on your PC"),
                Modifier.fillMaxWidth().clickable { onDismiss(); vm.joinClaudeOnPc("", answerHere = true) {} }.padding(vertical = 14.dp), color = MaterialTheme.colorScheme.primary)
            // What happens after the tap is left to onAdd; ChatScreen closes this panel and opens
            // Settings.
            Text(tr("Add an AI agent…"), Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(vertical = 14.dp),
                color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The heading runs its text through tr itself, so callers pass the English key.
 */
@Composable
private fun AgentsHeading(text: String) = Text(tr(text), Modifier.padding(top = 12.dp, bottom = 2.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

/**
 * The row and its radio both call onPick, so a tap anywhere on the row selects it. The title is
 * not translated here: callers pass tr(...) text or reply names.
 */
@Composable
private fun AgentsChoice(title: String, under: String, on: Boolean, onPick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onPick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(on, onPick)
        Column {
            Text(title)
            if (under.isNotBlank()) Text(under, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
