package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Starts a new chat: one row per way this device can reach an AI, ending with a pointer to Settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(
    vm: ChatViewModel,
    showMenu: Boolean,
    onMenu: () -> Unit,
    onChooseModel: (ModelChoice) -> Unit,
    /** Carry on a Claude Desktop chat on the computer at [url]; blank means this computer. */
    onChooseList: (url: String) -> Unit,
    /** Opens Settings, to sign in or add a key. */
    onChooseSettings: () -> Unit,
) {
    val models = vm.modelChoices()
    val byProvider = models.groupBy { it.provider }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(tr("New chat")) },
            navigationIcon = {
                if (showMenu) IconButton(onClick = onMenu) { Icon(painterResource(R.drawable.ic_menu), contentDescription = tr("Chats")) }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One row per way to talk, and only what works from here.
            // 1. Claude Code on this computer, on the Claude subscription.
            //
            // The name this computer is saved under, looked up by its URL, or "This PC".
            val hereName = vm.settings.savedPcs()
                .firstOrNull { it.url.equals(vm.settings.desktopUrl.trim(), ignoreCase = true) }?.name
                ?: tr("This PC")
            // The row needs both a hand-over path and the computer reporting claude-cli. If either
            // is missing, the row is hidden.
            val cliAvailable = vm.canHandOver() && vm.pcHas("claude-cli")
            if (cliAvailable) {
                item {
                    Choice(
                        tr("Claude CLI") + " · " + hereName,
                        tr("Claude Code on this computer, on your Claude subscription") + " · Claude Opus 5.5",
                        R.drawable.ic_claude, brandTint("Claude Desktop"),
                    ) { onChooseModel(ModelChoice(Provider.DESKTOP, "claude-cli/opus")) }
                }
            }
            // 2. Claude Desktop, carried on from this computer or from another shown computer that has it.
            if (vm.claudeRemoteOn && vm.pcHas("claude-desktop")) {
                // An empty URL tells the caller to use this computer.
                item { Choice("Claude Desktop · $hereName", tr("Carry on a chat from the Claude Desktop app on this computer"), R.drawable.ic_claude, brandTint("Claude Remote")) { onChooseList("") } }
            }
            if (vm.claudeRemoteOn) {
                // This computer's URL is skipped, compared trimmed and case-insensitively, because
                // the row above already offers it with a blank URL.
                for (pc in vm.settings.pcsShown().filter { !it.url.equals(vm.settings.desktopUrl.trim(), ignoreCase = true) && it.has.contains("claude-desktop") }) {
                    item { Choice("Claude Desktop · ${pc.name}", tr("Carry on a chat from the Claude Desktop app on that computer"), R.drawable.ic_claude, brandTint("Claude Remote")) { onChooseList(pc.url) } }
                }
            }
            // Codex's own chats: the Codex app's on each saved computer that offers it, and Codex
            // CLI's on this computer when it lists Codex CLI models. The list opens as Claude's,
            // then takes its kind.
            for (pc in vm.codexPcs()) {
                item { Choice("Codex Desktop · ${pc.name}", tr("Carry on a chat from the Codex app on that computer"), R.drawable.ic_gpt, brandTint("Codex Desktop")) { onChooseList(pc.url); vm.pcListKind = "codex-desktop" } }
            }
            if (byProvider[Provider.DESKTOP].orEmpty().any { it.model.startsWith("codex-cli/") }) {
                item { Choice("Codex CLI chats · $hereName", tr("Carry on a Codex chat from this computer"), R.drawable.ic_gpt, brandTint("Codex CLI")) { onChooseList(""); vm.pcListKind = "codex" } }
            }

            // 3. The desktop's other models, grouped by the computer that hosts them ("" = this one, else
            //    the `@host:port` prefix of the model name).
            val desktopModels = (byProvider[Provider.DESKTOP] ?: emptyList()).filterNot { it.model.startsWith("claude-desktop") || it.model.startsWith("claude-cli/") }
            // The key is a (computer, kind) pair. For example, "@box:7000/llama3:8b" keys to
            // ("box:7000", "ollama") and "claude-cli/opus" keys to ("", "cli"). The kind checks
            // run in order, so a codex model containing ':' still keys as "codex".
            for ((key, rows) in desktopModels.groupBy { choice ->
                val pc = if (choice.model.startsWith("@")) choice.model.substring(1).substringBefore('/') else ""
                // This keeps everything after the first '/', so the agent prefix such as
                // "claude-cli/" survives for the kind checks below.
                val m = if (choice.model.startsWith("@")) choice.model.substringAfter('/') else choice.model
                // Key on the kind of agent too, so each agent on a computer gets its own row.
                pc to if (m.startsWith("claude-cli/")) "cli" else if (m.contains("cursor/")) "cursor" else if (m.startsWith("codex-cli/")) "codex" else if (":" in m || m.startsWith("ollama/")) "ollama" else "other"
            }) {
                val (pc, kind) = key
                // An Opus model, when there is one, is what the row starts.
                val rep = rows.firstOrNull { it.model.contains("opus") } ?: rows.first()
                val onPc = pc.isNotEmpty()
                // Unrecognised agents take their title from the brand name with any trailing "
                // Chats" removed.
                val title = when (kind) { "cli" -> tr("Claude CLI"); "cursor" -> "Cursor"; "codex" -> "Codex CLI"; "ollama" -> "Ollama"; else -> chatBrand(rep.model).removeSuffix(" Chats") }
                val under = when (kind) {
                    "cli" -> tr(if (onPc) "Claude Code on that computer, on your Claude subscription" else "Claude Code on this computer, on your Claude subscription")
                    "codex" -> tr(if (onPc) "Codex on that computer, on your ChatGPT subscription" else "Codex on this computer, on your ChatGPT subscription")
                    "cursor" -> tr(if (onPc) "Cursor's agent on that computer" else "Cursor's agent on this computer")
                    "ollama" -> tr(if (onPc) "A model running on that computer" else "A model running on this computer")
                    else -> ""
                }
                // A model on another computer drops its `@host:port/` prefix.
                val inner = if (onPc) rep.model.substringAfter('/') else rep.model
                // The brand is taken from the full model name, prefix included, unlike the label
                // built from inner.
                val brand = chatBrand(rep.model)
                item {
                    // Cursor's models are picked in the Cursor picker, opened under the row.
                    var picking by remember { mutableStateOf(false) }
                    val model = when (kind) {
                        "cursor" -> cursorLabel(inner).removePrefix("Cursor").trim()
                        "codex" -> inner.substringAfter("codex-cli/")
                        else -> prettyModelName(inner)
                    }
                    // The title names the computer the model runs on.
                    val title2 = "$title · ${pcName(hereName, vm, pc)}"
                    // Blank parts are dropped, so an "other" row shows just the model name with no
                    // leading " · ".
                    val s = listOf(under, model).filter { it.isNotBlank() }.joinToString(" · ")
                    Choice(title2, s, brandIcon(brand), brandTint(brand)) {
                        if (kind == "cursor") picking = !picking else onChooseModel(rep)
                    }
                    if (picking) CursorFamilies(rows, "", { false }, onChooseModel)
                }
            }
            // The other providers, one row each. SSH is left out when Claude CLI is reachable some other way.
            val cliElsewhere = vm.pcHas("claude-cli") || (byProvider[Provider.DESKTOP] ?: emptyList()).any { it.model.contains("claude-cli/") }
            // Rows follow groupBy's order, which is the order each provider first appears in
            // modelChoices().
            for ((provider, list) in byProvider) {
                if (provider == Provider.DESKTOP) continue
                // SSH would only duplicate Claude CLI access when this computer or a listed
                // desktop model already provides it.
                if (provider == Provider.SSH && cliElsewhere) continue
                val c = list.firstOrNull() ?: continue
                val brand = chatBrand(c.model)
                item {
                    val title = when (provider) {
                        Provider.LOCAL -> "Ollama Mobile"
                        Provider.CHATGPT -> "ChatGPT"
                        Provider.CLAUDE -> "Claude API"
                        else -> provider.title.removeSuffix(" API")
                    }
                    val subtitle = replyName(c.model)
                    Choice(title, subtitle, brandIcon(brand), brandTint(brand)) { onChooseModel(c) }
                }
            }
            // Points to Settings for signing in or adding a key.
            item { Choice("Add another AI agent", "Sign in or add a key in Settings", R.drawable.ic_flame, MaterialTheme.colorScheme.onSurfaceVariant) { onChooseSettings() } }
        }
    }
}

// Name of the computer keyed by [pc]: this one's name when blank, else a known or saved name, else the key itself.
private fun pcName(hereName: String, vm: ChatViewModel, pc: String): String =
    if (pc.isEmpty()) hereName else PcNames.byUrl[pc.lowercase()] ?: vm.settings.savedPcs().firstOrNull { it.url.contains(pc, ignoreCase = true) }?.name ?: pc

@Composable
private fun Choice(title: String, under: String, icon: Int, tint: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded corners. Padding comes after clickable, so the whole card is a touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the title beside it already names the choice.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // The text column takes the remaining width, so long subtitles ellipsize instead of
        // pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // One line, ellipsized.
            Text(
                under,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
