/*
 * Builds the settings screen as a small in-screen router. A string route held in saveable state
 * picks which page composable fills the scroll area, and the top bar's title and back arrow follow
 * that route. Back steps up one path segment at a time until it reaches the first page. The first
 * page lists the pages and searches a fixed table of setting entries. Each page writes vm.settings
 * directly and then bumps vm.settingsVersion or calls a view-model method; pages read
 * settingsVersion, so Compose redraws them after such a write.
 */
package com.pelnono.chat

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The pages under the first one: route, title, what it holds, icon. */
private val PAGES = listOf(
    listOf("models", "AI & Models", "ChatGPT, API keys, Ollama, offline AI, pictures, web search"),
    listOf("devices", "Devices & Remote", "Your PCs, remote machines, Claude and Codex"),
    listOf("chats", "Chats & History", "History, sync, text copies and suggestions"),
    listOf("voice", "Voice & Audio", "Your voice, reading aloud and agent voices"),
    listOf("personal", "Personalization", "Language and your name"),
    listOf("account", "My Ember account", "Sign-in, email and your plan"),
    listOf("privacy", "Privacy & Security", "Your logins and permissions"),
    listOf("about", "About Ember", "Version, updates, website and sharing"),
)
/**
 * Read by index alongside PAGES, so both lists must stay the same length and in the same order. A
 * page added to PAGES without an icon here makes PAGE_ICONS[i] throw when the first page draws.
 */
private val PAGE_ICONS = listOf(R.drawable.ic_flame, R.drawable.ic_computer, R.drawable.ic_mixed,
    R.drawable.ic_volume, R.drawable.ic_person, R.drawable.ic_person, R.drawable.ic_o_file, R.drawable.ic_update)

/** Where each setting lives, for the settings search. */
private val FINDS = listOf(
    SettingFind("Sign in with ChatGPT", listOf("AI & Models"), "models", R.drawable.ic_gpt, "login account subscription"),
    SettingFind("API key", listOf("AI & Models"), "models", R.drawable.ic_flame, "openai claude gemini grok deepseek kimi perplexity openrouter models"),
    SettingFind("Custom API (OpenAI-compatible)", listOf("AI & Models"), "models", R.drawable.ic_flame, "address url server base"),
    SettingFind("Image creation", listOf("AI & Models"), "models", R.drawable.ic_flame, "pictures draw"),
    SettingFind("Web search", listOf("AI & Models"), "models", R.drawable.ic_globe),
    SettingFind("Offline AI models", listOf("AI & Models"), "models", R.drawable.ic_download, "on this device qwen download wi-fi"),
    SettingFind("Ember Desktop (your PC)", listOf("Devices & Remote"), "devices", R.drawable.ic_computer, "pc id access code link verify"),
    SettingFind("Your PCs", listOf("Devices & Remote"), "devices", R.drawable.ic_computer, "computers shown"),
    SettingFind("My remote machines", listOf("Devices & Remote"), "devices/remote", R.drawable.ic_os_linux, "ssh terminal linux server key"),
    SettingFind("Claude Remote", listOf("Devices & Remote"), "devices", R.drawable.ic_claude, "steps thinking"),
    SettingFind("Tell me when Claude answers", listOf("Devices & Remote"), "devices", R.drawable.ic_claude, "notifications"),
    SettingFind("My Devices", listOf("Devices & Remote"), "devices", R.drawable.ic_computer, "phones tablets browsers"),
    SettingFind("Keep a text copy of every chat", listOf("Chats & History"), "chats", R.drawable.ic_mixed, "files"),
    SettingFind("Same chats on all my devices", listOf("Chats & History"), "chats", R.drawable.ic_mixed, "sync"),
    SettingFind("Read replies aloud", listOf("Voice & Audio"), "voice", R.drawable.ic_volume, "speak"),
    SettingFind("Natural voice", listOf("Voice & Audio"), "voice", R.drawable.ic_volume, "kokoro offline"),
    SettingFind("Your name", listOf("Personalization"), "personal", R.drawable.ic_person),
    SettingFind("Language", listOf("Personalization"), "personal", R.drawable.ic_globe),
    SettingFind("Appearance", listOf("Personalization"), "personal", R.drawable.ic_person, "dark light theme"),
    SettingFind("Your Ember account", listOf("My Ember account"), "account", R.drawable.ic_person, "sign in email code"),
    SettingFind("App lock", listOf("Privacy & Security"), "privacy", R.drawable.ic_o_file, "google authenticator backup"),
    SettingFind("Check for updates", listOf("About Ember"), "about", R.drawable.ic_update, "version"),
)

/** The languages Ember speaks, by code (blank: the phone's), each in its own words. */
private val LANGS = listOf("en" to "English", "es" to "Español", "fr" to "Français", "hi" to "हिन्दी",
    "zh" to "中文", "pt" to "Português", "de" to "Deutsch", "ar" to "العربية", "ru" to "Русский", "ja" to "日本語",
    "id" to "Bahasa Indonesia", "ko" to "한국어", "nl" to "Nederlands", "it" to "Italiano", "vi" to "Tiếng Việt",
    "tr" to "Türkçe", "pl" to "Polski")

/**
 * Settings: a search and the pages, each a route under [page] ("devices/remote" lies under "devices").
 * It opens on vm.settingsStart when a caller set one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: ChatViewModel, showMenu: Boolean, onMenu: () -> Unit, onBack: () -> Unit, onSignIn: () -> Unit, onTerminal: () -> Unit) {
    // An empty route means the first page. rememberSaveable keeps the route across rotation, so
    // the initial value from vm.settingsStart is used only when the screen is first created.
    var page by rememberSaveable { mutableStateOf(vm.settingsStart) }
    // Taken once, so the next visit starts at the top.
    LaunchedEffect(Unit) { vm.settingsStart = "" }
    // Drops the last path segment. "devices/remote" becomes "devices", and "devices" becomes ""
    // because substringBeforeLast returns the given default when there is no slash.
    val up = { page = page.substringBeforeLast('/', "") }
    // Back is taken here only while a sub-page is open. On the first page, system back goes to
    // whatever handler sits outside this screen.
    BackHandler(page.isNotEmpty(), up)
    // Only the read matters: it ties this composable to the counter that every setting write below
    // increments.
    vm.settingsVersion // redraws when a setting the view model tracks changes
    Column(Modifier.fillMaxSize()) {
        // "devices/remote" has no entry in PAGES, so its title is named here. Any other route is
        // looked up in PAGES, and an empty or unlisted route falls back to "Settings".
        TopAppBar(
            title = { Text(tr(if (page == "devices/remote") "My remote machines" else PAGES.firstOrNull { it[0] == page }?.get(1) ?: "Settings")) },
            navigationIcon = {
                if (page.isNotEmpty()) IconButton(onClick = up) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
                else if (showMenu) IconButton(onClick = onMenu) { Icon(Icons.Filled.Menu, tr("Menu")) }
                else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back")) }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // weight(1f) gives the scrolling column all the height left under the app bar. Without it,
        // verticalScroll inside a Column would be measured with unbounded height.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The else branch covers the empty route and any route not listed here, so an
            // unexpected settingsStart still lands on the first page's list.
            when (page) {
                "models" -> ModelsPage(vm, onSignIn)
                "devices" -> DevicesPage(vm) { page = "devices/remote" }
                "devices/remote" -> MachinesPage(vm, onTerminal)
                "chats" -> {
                    // In each switch callback, the setting is written first and settingsVersion is
                    // bumped second, so the redraw reads the new value.
                    SettingsCard {
                        SwitchRow("Keep a text copy of every chat", "Plain text files you can open, copy off the phone, or hand to another agent.",
                            vm.settings.keepTextCopies) { vm.settings.keepTextCopies = it; vm.settingsVersion++ }
                        SettingsDivider()
                        // Besides saving the switch, this one also calls vm.syncChats() right
                        // away, in both directions of the toggle.
                        SwitchRow("Same chats on all my devices", "Your phone, your tablet and Ember on your PC keep the same conversations, through your own PC. Nobody else holds them.",
                            vm.settings.syncChats) { vm.settings.syncChats = it; vm.settingsVersion++; vm.syncChats() }
                        SettingsDivider()
                        SwitchRow("Suggested replies", "Three short things you might say next, under the last reply. Costs one small extra request each time.",
                            vm.settings.suggestReplies) { vm.settings.suggestReplies = it; vm.settingsVersion++ }
                    }
                    // HistoryCard brings its own label and card, so it sits outside the
                    // SettingsCard above.
                    HistoryCard()
                }
                "voice" -> VoicePage(vm)
                "personal" -> PersonalPage(vm)
                "account" -> AccountPage(vm)
                "privacy" -> { LoginsCard(); Label("App lock"); LockSettings() }
                "about" -> {
                    // Taken in composable scope because LocalContext cannot be read inside the
                    // plain onClick lambda below.
                    val ctx = LocalContext.current
                    UpdateEmberButton()
                    // An empty subtitle and value make SettingsNavRow show only the icon, the
                    // title and the arrow.
                    SettingsCard { SettingsNavRow(R.drawable.ic_share, "Share Ember", "", "") { ShareApp.share(ctx) } }
                }
                else -> FirstPage { page = it }
            }
        }
    }
}

@Composable
private fun FirstPage(open: (String) -> Unit) {
    // Kept saveable, so a search in progress survives rotation.
    var query by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(tr("Search settings")) }, singleLine = true)
    val q = query.trim()
    if (q.isNotEmpty()) {
        // An entry matches when the query appears, ignoring case, in its translated title, its
        // English title or its extra words. For example, "ssh" finds "My remote machines" through
        // its words, and "Sync" finds "Same chats on all my devices" the same way.
        val found = FINDS.filter { f -> listOf(tr(f.title), f.title, f.words).any { it.contains(q, ignoreCase = true) } }
        if (found.isEmpty()) Text(tr("Nothing found"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else SettingsCard {
            // Dividers go only between rows: index 0 gets none.
            found.forEachIndexed { i, f ->
                if (i > 0) SettingsDivider()
                // The subtitle is the translated breadcrumb joined with " › ". The query is
                // cleared before navigating, so coming back to the first page shows the page list
                // instead of the old results.
                SettingsNavRow(f.icon, f.title, f.where.joinToString(" › ") { tr(it) }, "") { query = ""; open(f.page) }
            }
        }
        // While a query is typed, only the results (or "Nothing found") are shown, and the page
        // list is skipped.
        return
    }
    SettingsCard {
        // Each PAGES entry is destructured as a list into route, title and subtitle. An entry with
        // fewer than three strings would throw here.
        PAGES.forEachIndexed { i, (route, title, under) ->
            if (i > 0) SettingsDivider()
            // The title and subtitle are passed untranslated; SettingsNavRow runs them through tr.
            SettingsNavRow(PAGE_ICONS[i], title, under, "") { open(route) }
        }
    }
}

@Composable
private fun ModelsPage(vm: ChatViewModel, onSignIn: () -> Unit) {
    // A local alias. Writes through s change the stored settings directly.
    val s = vm.settings
    vm.settingsVersion // redraws when a key or switch here is saved
    Label("ChatGPT")
    SettingsCard {
        // A non-null vm.tokens is treated as signed in with ChatGPT, which shows Sign out instead
        // of the sign-in button.
        if (vm.tokens != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Signed in"), Modifier.weight(1f))
            TextButton(onClick = vm::signOut) { Text(tr("Sign out")) }
        } else Button(onClick = onSignIn) { Text(tr("Sign in with ChatGPT")) }
        // Shows whatever status text the view model last set during sign-in, and shows nothing
        // when it is blank.
        if (vm.signInStatus.isNotBlank()) Note(vm.signInStatus)
    }
    Label("Add AI provider")
    // Holds the name of the single provider whose key panel is open. An empty string means none is
    // open, and tapping the open row again closes it.
    var open by rememberSaveable { mutableStateOf("") }
    SettingsCard {
        (Provider.entries.filter { it.baseUrl.isNotBlank() } + Provider.CUSTOM).forEachIndexed { i, p ->
            if (i > 0) SettingsDivider()
            // Every provider row uses the same flame icon. Custom gets its own title and subtitle,
            // and the value column only says whether a key is stored.
            SettingsNavRow(R.drawable.ic_flame, if (p == Provider.CUSTOM) "Custom API (OpenAI-compatible)" else p.title,
                if (p == Provider.CUSTOM) "Any OpenAI-compatible server" else "",
                tr(if (s.key(p).isBlank()) "No API key" else "Key saved")) { open = if (open == p.name) "" else p.name }
            // The key panel is drawn right under its own row, inside the same card.
            if (open == p.name) ProviderKeys(vm, p)
        }
    }
    // The shown PCs that run Ollama (an Ember CLI reaches it too).
    val ollamaPcs = s.pcsShown().filter { it.has.contains("ollama") || it.kind.contains("Ember CLI") }
    if (ollamaPcs.isNotEmpty()) {
        Label("My Remote Ollama Models")
        SettingsCard {
            ollamaPcs.forEachIndexed { i, pc ->
                if (i > 0) SettingsDivider()
                OllamaPcRows(vm, pc)
            }
        }
    }
    Label("Image creation")
    SettingsCard {
        // The radio shown as on is the one equal to vm.imageProvider. Picking one goes through the
        // view model instead of writing settings here.
        ImageProvider.entries.forEach { ip -> Choice(ip.title, "", vm.imageProvider == ip) { vm.chooseImageProvider(ip) } }
    }
    Label("Web search for AIs that can't search")
    SettingsCard {
        Note("ChatGPT and Claude search by themselves. This is for the ones on your phone, DeepSeek, Kimi, Gemini, Grok and others.")
        // Each pair is a stored mode and its explanation. The radio's label is the mode with its
        // first letter upper-cased, so "auto" shows as "Auto".
        listOf("off" to "Never searches. Replies show a small “Search the web” link instead.",
            "auto" to "Only for research questions (news, prices, facts…). Never for conversation.",
            "always" to "Every message searches first. Slower.").forEach { (mode, under) ->
            val on = if (mode == "off") vm.webSearchMode != "auto" && vm.webSearchMode != "always" else vm.webSearchMode == mode
            Choice(mode.replaceFirstChar { it.uppercase() }, under, on) { vm.updateWebSearchMode(mode) }
        }
    }
    Label("Offline AI models")
    SettingsCard {
        Note("Runs on this device with no internet or account. Much smaller than GPT or Claude — turn on web search for up-to-date answers.")
        // When LocalLlm reports it unavailable, no model rows are drawn at all, but the error line
        // and the Wi-Fi switch still are.
        if (!LocalLlm.available) Note("Not supported on this device")
        else LocalLlm.MODELS.forEach { m -> LocalModelRow(vm, m) }
        if (vm.localError.isNotBlank()) Text(vm.localError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        SettingsDivider()
        // Saved straight into settings; only the version counter is bumped, and no view-model call
        // follows.
        SwitchRow("Download over Wi-Fi only", "Waits for Wi-Fi instead of using mobile data.", s.wifiOnlyModels) {
            s.wifiOnlyModels = it; vm.settingsVersion++
        }
    }
}

/** A provider's key (and the custom API's address) and the models switched on for it. */
@Composable
private fun ProviderKeys(vm: ChatViewModel, p: Provider) {
    // Called only while this provider's row is open in ModelsPage.
    val s = vm.settings
    vm.settingsVersion // redraws when a model is switched on or off
    // The address and the key are both trimmed before saving. Each save calls vm.keyChanged(p), so
    // the view model can react to the new credentials.
    if (p == Provider.CUSTOM) Field("Address (base URL)", s.customUrl) { s.customUrl = it.trim(); vm.keyChanged(p) }
    Field("API key", s.key(p), secret = true) { s.setKey(p, it.trim()); vm.keyChanged(p) }
    if (p != Provider.CUSTOM) AiAccounts(vm, p)
    vm.catalogStatus[p.name]?.let { Note(it) }
    // A snapshot of the models switched on at this composition. The click handlers below build the
    // new list from this snapshot.
    val on = s.models(p)
    (s.catalog(p) + on).distinct().forEach { m ->
        Row(Modifier.fillMaxWidth().clickable { s.setModels(p, if (m in on) on - m else on + m); vm.settingsChanged() },
            verticalAlignment = Alignment.CenterVertically) {
            // The checkbox has no handler of its own; taps reach the row's clickable instead.
            Checkbox(m in on, null)
            Text(m, fontSize = 14.sp)
        }
    }
    // remember is used instead of rememberSaveable, so a half-typed name is lost on rotation.
    var name by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text(tr("Add one by name")) },
            placeholder = { Text(tr("exact name")) }, singleLine = true)
        // A blank name is ignored. The trimmed name is appended and distinct() keeps it from being
        // listed twice; the box is then emptied.
        TextButton(onClick = { if (name.isNotBlank()) { s.setModels(p, (on + name.trim()).distinct()); name = ""; vm.settingsChanged() } }) { Text(tr("Add")) }
    }
}

/** A PC's Ollama, on or off, with Start/Stop; each of its models with a switch that loads it; the note a call hands back. */
@Composable
private fun OllamaPcRows(vm: ChatViewModel, pc: ProviderSettings.SavedPc) {
    // Keyed by the PC's URL, so a different PC drawn in this slot starts with an empty note.
    var note by remember(pc.url) { mutableStateOf("") }
    // A PC missing from vm.ollamaOn counts as off.
    val on = vm.ollamaOn[pc.url] == true
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(pc.name.ifBlank { pc.url }, fontWeight = FontWeight.SemiBold)
            Text(tr(if (on) "Ollama on" else "Ollama off"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // Asks for the opposite of the current state. Whatever message the call hands back becomes
        // the note under the rows.
        TextButton(onClick = { vm.setOllama(pc.url, !on) { note = it } }) { Text(tr(if (on) "Stop Ollama" else "Start Ollama")) }
    }
    // Its Ollama models, without the ollama/ prefix or an Ember CLI's Cursor models.
    val models = vm.settings.pcModels(pc.url).filterNot { it.startsWith("cursor/") }.map { it.removePrefix("ollama/") }
    if (models.isEmpty()) Note("No Ollama models on it")
    // A PC with no entry in ollamaLoaded is treated as having nothing loaded. Flipping a switch
    // passes the wanted state and shows the returned message as the note.
    models.forEach { m -> SwitchRow(m, "", m in vm.ollamaLoaded[pc.url].orEmpty()) { vm.loadOllamaModel(pc, m, it) { n -> note = n } } }
    if (note.isNotBlank()) Note(note)
}

@Composable
private fun LocalModelRow(vm: ChatViewModel, m: LocalLlm.Model) {
    val ctx = LocalContext.current
    // A non-null progress text means a download of this model is under way.
    val progress = vm.localProgress[m.id]
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr(m.title), fontWeight = FontWeight.SemiBold)
            Text(tr(m.blurb) + " · ${m.sizeMb} MB", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        when {
            progress != null -> TextButton(onClick = { vm.cancelLocal(m) }) { Text(tr("Cancel")) }
            LocalLlm.isInstalled(ctx, m) -> TextButton(onClick = { vm.deleteLocal(m) }) { Text(tr("Remove")) }
            else -> TextButton(onClick = { vm.installLocal(m) }) { Text(tr("Download")) }
        }
    }
    if (progress != null) {
        Note(progress)
        // Shows 0 until the view model records a fraction for this model.
        LinearProgressIndicator(progress = { vm.localFraction[m.id] ?: 0f }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun DevicesPage(vm: ChatViewModel, onMachines: () -> Unit) {
    // A local alias; writes through s change the stored settings directly.
    val s = vm.settings
    vm.settingsVersion // redraws when a PC or switch here is saved
    val ctx = LocalContext.current
    Label("Ember Desktop (your PC)")
    SettingsCard {
        Note("Install Ember Desktop on your PC. Its window shows the PC ID and access code to type here. Works from anywhere.")
        // Changing the PC ID or the access code saves the trimmed text, then tells the view model
        // both that the desktop key changed and that the PC switched.
        Field("PC ID", s.desktopUrl) { s.desktopUrl = it.trim(); vm.keyChanged(Provider.DESKTOP); vm.pcSwitched() }
        Field("Access code", s.key(Provider.DESKTOP), secret = true) { s.setKey(Provider.DESKTOP, it.trim()); vm.keyChanged(Provider.DESKTOP); vm.pcSwitched() }
        var code by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Non-digits are stripped and the text is cut to six characters. For example, pasting
            // "12a34567" leaves "123456". Verify enables only at exactly six digits.
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), label = { Text(tr("6-digit code")) }, singleLine = true)
            TextButton(onClick = { vm.pairDesktop(code) }, enabled = code.length == 6) { Text(tr("Verify")) }
        }
        // Shows whatever pairing status the view model last set, and shows nothing when it is
        // blank.
        if (vm.desktopPairStatus.isNotBlank()) Note(vm.desktopPairStatus)
    }
    // Saved PCs; the section is skipped entirely when there are none.
    val pcs = s.savedPcs()
    if (pcs.isNotEmpty()) {
        Label("Your PCs")
        SettingsCard {
            pcs.forEachIndexed { i, pc ->
                if (i > 0) SettingsDivider()
                // The PC in use is the one whose URL equals the typed PC ID, trimmed and ignoring
                // case.
                val inUse = pc.url.equals(s.desktopUrl.trim(), ignoreCase = true)
                // A PC in use always shows its switch as on and gets " · in use" after its name,
                // whatever its shown flag says. Toggling still calls togglePcShown.
                SwitchRow(pc.name.ifBlank { pc.url } + if (inUse) tr(" · in use") else "", pc.kind, inUse || s.pcShown(pc.url)) { vm.togglePcShown(pc.url) }
            }
        }
    }
    SettingsCard {
        // The value column shows how many SSH machines are saved. The row opens the
        // "devices/remote" route through onMachines.
        SettingsNavRow(R.drawable.ic_os_linux, "My remote machines", "Remote access", "${s.sshMachines().size}", onMachines)
    }
    Label("Claude Remote")
    SettingsCard {
        // These three switches read and write view-model properties directly, without touching
        // vm.settings or the counter here.
        SwitchRow("Claude Remote", "A remote control for the Claude app on your own PC: you type here, your PC types there.", vm.claudeRemoteOn, vm::updateClaudeRemoteOn)
        SettingsDivider()
        SwitchRow("Show Claude's steps", "File edits, commands and other things Claude does, in chats it keeps on your PC.", vm.remoteShowSteps, vm::updateRemoteShowSteps)
        SettingsDivider()
        SwitchRow("Show Claude's thinking", "What Claude thought before answering, in chats it keeps on your PC.", vm.remoteShowThinking, vm::updateRemoteShowThinking)
        SettingsDivider()
        // Android 13 and later shows the notifications only once the user allows them.
        val allow = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        SwitchRow("Tell me when Claude answers", "Ember watches your PC's chats and notifies you, even when it's closed.", s.notifyReplies) {
            // ReplyWatcher.sync runs after the setting is saved, so it sees the new value.
            s.notifyReplies = it; vm.settingsVersion++; ReplyWatcher.sync(ctx)
            // The request is made only when turning the switch on and only on API 33 or newer.
            // POST_NOTIFICATIONS does not exist as a runtime permission on older versions.
            if (it && android.os.Build.VERSION.SDK_INT >= 33) allow.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // The devices card draws its own content from the view model, after the Claude section.
    DevicesCard(vm)
}

/** The SSH machines: the one SSH chats go to, adding and removing them, this phone's key. */
@Composable
private fun MachinesPage(vm: ChatViewModel, onTerminal: () -> Unit) {
    val s = vm.settings
    vm.settingsVersion // redraws when a machine or the key changes
    SettingsCard {
        // Read on each redraw; removals bump settingsVersion, which brings this list up to date.
        val all = s.sshMachines()
        if (all.isEmpty()) Note("No machines yet.")
        all.forEach { m ->
            val here = m.host.equals(s.sshHost, ignoreCase = true) && m.user == s.sshUser
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Picking a machine copies its host, user and port into the single SSH target, and
                // then notifies the view model.
                RadioButton(here, { s.sshHost = m.host; s.sshUser = m.user; s.sshPort = m.port; vm.settingsChanged() })
                Text("${m.name} — ${m.user}@${m.host}:${m.port}", Modifier.weight(1f), fontSize = 14.sp)
                TextButton(onClick = { s.removeSshMachine(m); vm.settingsVersion++ }) { Text(tr("Remove")) }
            }
        }
    }
    Label("Add a machine")
    SettingsCard {
        var name by remember { mutableStateOf("") }
        var host by remember { mutableStateOf("") }
        // Every field uses plain remember, so the form is cleared on rotation. The port starts at
        // "22".
        var port by remember { mutableStateOf("22") }
        var user by remember { mutableStateOf("") }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("Name")) }, singleLine = true)
        OutlinedTextField(host, { host = it.trim() }, Modifier.fillMaxWidth(), label = { Text(tr("Host (address or Tailscale name)")) }, singleLine = true)
        // Only digits are kept, but the text can still be empty or too long for an Int.
        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text(tr("Port")) }, singleLine = true)
        OutlinedTextField(user, { user = it.trim() }, Modifier.fillMaxWidth(), label = { Text(tr("Username")) }, singleLine = true)
        // The name defaults to the host when left blank. The port falls back to 22 when the text
        // is empty or too large, because toIntOrNull returns null in both cases; for example,
        // "99999999999" becomes 22. The button needs both a host and a user.
        Button(onClick = {
            s.addSshMachine(ProviderSettings.SshMachine(name.ifBlank { host }, host, port.toIntOrNull() ?: 22, user))
            name = ""; host = ""; user = ""; port = "22"; vm.settingsVersion++
        }, enabled = host.isNotBlank() && user.isNotBlank()) { Text(tr("Add a machine")) }
    }
    SettingsCard {
        // When a key exists, its authorized_keys line is shown along with a reset; otherwise only
        // the generate button appears.
        if (SshKeys.hasKey(s)) {
            Note("This phone's public key — add it to ~/.ssh/authorized_keys on the PC:")
            // Keyed on the stored public key bytes, so the line is rebuilt only when the key
            // itself changes.
            Text(remember(s.sshPublicKeyDer) { SshKeys.authorizedKeysLine(s) }, fontSize = 12.sp)
            TextButton(onClick = { SshKeys.forget(s); vm.settingsChanged() }) { Text(tr("Reset key")) }
        } else Button(onClick = { SshKeys.authorizedKeysLine(s); vm.settingsChanged() }) { Text(tr("Generate a key for this phone")) }
        // Shown only once a host key fingerprint is stored. Clear blanks it, which empties the pin
        // the settings hold.
        if (s.sshHostKeyFingerprint.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Host key pinned:") + " " + s.sshHostKeyFingerprint, Modifier.weight(1f), fontSize = 12.sp)
            TextButton(onClick = { s.sshHostKeyFingerprint = ""; vm.settingsVersion++ }) { Text(tr("Clear")) }
        }
    }
    SettingsCard { SettingsNavRow(R.drawable.ic_os_linux, "Terminal", "Shells & remote sessions", "", onTerminal) }
}

@Composable
private fun VoicePage(vm: ChatViewModel) {
    // Reads and writes the view model's own property, not vm.settings.
    SettingsCard { SwitchRow("Read replies aloud", "Reads each reply as it finishes.", vm.autoSpeak, vm::updateAutoSpeak) }
    Label("Natural voice")
    SettingsCard {
        val progress = vm.kokoroProgress
        // The order decides which view shows: installed wins, then a download in progress, and
        // otherwise the model is treated as not downloaded.
        when {
            vm.kokoroInstalled -> {
                SwitchRow("Natural voice (Kokoro)", "", vm.useKokoro, vm::toggleKokoro)
                // Voice choices appear only while the natural voice is on. The stored voice goes
                // through KokoroVoice.validVoice before it is compared with each listed id.
                if (vm.useKokoro) KokoroVoice.voiceIds.forEach { id ->
                    Choice(KokoroVoice.label(id), "", KokoroVoice.validVoice(vm.kokoroVoice) == id) { vm.chooseKokoroVoice(id) }
                }
                TextButton(onClick = vm::removeKokoro) { Text(tr("Remove")) }
            }
            progress != null -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(progress, Modifier.weight(1f), fontSize = 13.sp)
                    TextButton(onClick = vm::cancelKokoro) { Text(tr("Cancel")) }
                }
                // The fraction is read inside the lambda, so the bar follows it without redrawing
                // the whole card.
                LinearProgressIndicator(progress = { vm.kokoroFraction }, modifier = Modifier.fillMaxWidth())
            }
            else -> { Note("Not downloaded"); VoiceOptions(vm) }
        }
        // Shown under whichever of the three states applies.
        if (vm.kokoroError.isNotBlank()) Text(vm.kokoroError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
    Label("Your voice")
    SettingsCard { YourVoice() }
    Label("Agent voices")
    SettingsCard { AgentVoiceRows(vm) }
}

/** The sample Ember knows your voice by: recorded here, deleted, and the switch that keeps other voices out. */
@Composable
private fun YourVoice() {
    val ctx = LocalContext.current
    // Only the read matters: it ties this composable to VoiceId's change counter.
    VoiceId.version // redraws when the sample or the switch changes
    // Returns before any state or launcher is created, so none of the rest runs on unsupported
    // devices.
    if (!VoiceId.supported) { Note("Needs Android 13 or newer."); return }
    var recording by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    // Recording clears the old note first. The callback always ends the recording state and sets a
    // retry note only when recording fails. The argument 6 is passed to VoiceId as it stands.
    val record = { recording = true; note = ""; VoiceId.recordAgain(ctx, 6) { ok -> recording = false; if (!ok) note = "Didn't hear enough. Try again." } }
    // Recording starts only if the user grants the microphone; a refusal leaves everything as it
    // was.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) record() }
    // Checked on every redraw; the VoiceId.version read above triggers those redraws after a save
    // or delete.
    val has = VoiceId.hasSample(ctx)
    if (recording) {
        Note("Read this aloud:")
        Text(tr(VoiceId.READ_THIS), fontWeight = FontWeight.SemiBold)
        Note("Recording…")
    } else if (!has) Note("Not recorded yet. The first sentence you say to Ember becomes your voice sample.")
    Row {
        // Disabled while recording. With the permission already granted, recording starts at once;
        // otherwise the request goes through the launcher, which then records.
        TextButton(enabled = !recording, onClick = {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) record()
            else mic.launch(Manifest.permission.RECORD_AUDIO)
        }) { Text(tr(if (has) "Re-record" else "Record")) }
        // Delete is offered only when a sample exists and no recording is under way.
        if (has && !recording) TextButton(onClick = { VoiceId.deleteSample(ctx) }) { Text(tr("Delete")) }
    }
    if (note.isNotBlank()) Note(note)
    // The switch reads and writes through VoiceId with the context, not through the view model.
    SwitchRow("Only listen to my voice", "Agents playing, the TV and other people are ignored.", VoiceId.onlyMine(ctx)) { VoiceId.setOnlyMine(ctx, it) }
}

/** Each agent read aloud so far, with its voice (Kokoro's with the natural voice on, else the phone's) and a test. */
@Composable
private fun AgentVoiceRows(vm: ChatViewModel) {
    val ctx = LocalContext.current
    // A local counter, bumped after each pick and read on the next line, so the labels redraw once
    // AgentVoices stores a new choice.
    var version by remember { mutableStateOf(0) } // redraws after a pick
    version
    Note("A voice for each agent")
    // Kokoro voices are offered only when the natural voice is both switched on and downloaded;
    // otherwise the phone's voices are listed.
    val kokoro = vm.useKokoro && vm.kokoroInstalled
    // Fetched once per redraw and shared by every agent's label and menu.
    val phone = Speaker.phoneVoices()
    AgentVoices.known(ctx).forEach { agent ->
        var open by remember(agent) { mutableStateOf(false) }
        // With Kokoro, the label comes from the agent's chosen Kokoro voice, with
        // Speaker.kokoroVoice passed as the fallback. Otherwise the stored phone-voice name is
        // matched against the current list, and a name no longer listed gives a blank label, shown
        // as "…".
        val shown = if (kokoro) KokoroVoice.label(AgentVoices.kokoroFor(ctx, agent, Speaker.kokoroVoice))
            else phone.firstOrNull { it.name == AgentVoices.googleChosen(ctx, agent) }?.let { AgentVoices.googleLabel(it, phone) }.orEmpty()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(agent, Modifier.weight(1f))
            Box {
                TextButton(onClick = { open = true }) { Text(shown.ifBlank { "…" }) }
                DropdownMenu(open, { open = false }) {
                    // Each menu lists the same voice family the label uses: Kokoro ids or phone
                    // voices. A pick stores the choice, closes the menu and bumps the counter.
                    if (kokoro) KokoroVoice.voiceIds.forEach { id ->
                        DropdownMenuItem({ Text(KokoroVoice.label(id)) }, { AgentVoices.chooseKokoro(ctx, agent, id); open = false; version++ })
                    } else phone.forEach { v ->
                        DropdownMenuItem({ Text(AgentVoices.googleLabel(v, phone)) }, { AgentVoices.chooseGoogle(ctx, agent, v.name); open = false; version++ })
                    }
                }
            }
            // Plays the agent's voice through Speaker, whichever family is in use.
            TextButton(onClick = { Speaker.testVoice(agent) }) { Text(tr("Test")) }
        }
    }
}

/** What Ember remembers about you, and deleting it. */
@Composable
private fun HistoryCard() {
    // Read once, when the card first appears. Clearing sets the local copy to "" so the card shows
    // the empty note without re-reading.
    var known by remember { mutableStateOf(PersonalHistory.read()) }
    Label("My personal history")
    SettingsCard {
        Note("What Ember remembers about you")
        if (known.isBlank()) Note("Nothing yet. It fills in from your chats.")
        else {
            Text(known, fontSize = 14.sp)
            TextButton(onClick = { PersonalHistory.clear(); known = "" }) { Text(tr("Delete all")) }
        }
    }
}

/** The copy of your logins in Documents: made now, or brought back from a folder you pick. */
@Composable
private fun LoginsCard() {
    val ctx = LocalContext.current
    // The note starts as "Brought back…" when SettingsBackup reports a restore, so the prompt to
    // reopen Ember shows on entry as well.
    var note by remember { mutableStateOf(if (SettingsBackup.broughtBack(ctx)) "Brought back. Close Ember and open it again to use them." else "") }
    // A null tree means the picker was cancelled, and the note is left as it was.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) note = if (SettingsBackup.restoreFrom(ctx, tree)) "Brought back. Close Ember and open it again to use them."
            else "No Ember copy in that folder. Pick Documents."
    }
    Label("Your logins, kept on this phone")
    SettingsCard {
        Text(tr("Your API keys, ChatGPT sign-in, account and PC link are copied to a hidden folder ") +
            tr("in Documents whenever Ember opens, so reinstalling it doesn’t lose them."),
            Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Row {
            // saveSettingsBackup takes an Application, hence the cast of the application context.
            // The note reports whether the write succeeded.
            TextButton(onClick = { note = if (saveSettingsBackup(ctx.applicationContext as Application)) "Copied just now." else "Couldn’t write the copy." }) { Text(tr("Copy now")) }
            // The folder picker opens at the location SettingsBackup.startAt() gives.
            TextButton(onClick = { pick.launch(SettingsBackup.startAt()) }) { Text(tr("Bring them back")) }
        }
        if (note.isNotBlank()) Note(note)
    }
}

/** [p]'s keys as accounts: the one in use answers, the ticked ones have their chats listed; another key added under a name. */
@Composable
private fun AiAccounts(vm: ChatViewModel, p: Provider) {
    val s = vm.settings
    vm.settingsVersion // redraws when a key is typed or another account is used
    // Each account carries a name, a key and an id; the list is re-read on every redraw.
    val all = s.aiAccounts(p)
    if (all.isNotEmpty()) Text(tr("My accounts"), Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold)
    all.forEach { a ->
        Row(Modifier.fillMaxWidth().clickable { vm.useAccount(p, a.id) }, verticalAlignment = Alignment.CenterVertically) {
            // The radio is on when the provider's current key equals this account's key, so it
            // follows the key, not the id. Tapping the row or the radio switches accounts by id.
            RadioButton(s.key(p) == a.key, { vm.useAccount(p, a.id) })
            Text(a.name, Modifier.weight(1f), fontSize = 14.sp)
            // Whether the account's chats are listed is a separate pick, independent of which
            // account answers.
            Checkbox(a.id in s.accountsPicked(p), { vm.pickAccount(p, a.id) })
            Text(tr("Chats"), fontSize = 12.sp)
        }
    }
    // Keyed by provider, so the add form closes when the panel shows a different provider.
    var adding by remember(p) { mutableStateOf(false) }
    if (!adding) TextButton(onClick = { adding = true }) { Text(tr("Add account")) }
    else {
        var name by remember { mutableStateOf("") }
        var key by remember { mutableStateOf("") }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(tr("Account name")) }, singleLine = true)
        OutlinedTextField(key, { key = it.trim() }, Modifier.fillMaxWidth(), label = { Text(tr("API key")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // The key is trimmed as typed, and the name is trimmed here. Saving stores the key under
        // that name, calls keyChanged and closes the form. Both fields must be non-blank.
        Button(onClick = { s.setKey(p, key, name.trim()); vm.keyChanged(p); adding = false }, enabled = key.isNotBlank() && name.isNotBlank()) { Text(tr("Add account")) }
    }
}

@Composable
private fun PersonalPage(vm: ChatViewModel) {
    val ctx = LocalContext.current
    // Plain MutableState holders, not delegated vars, because the helpers below get the holders
    // themselves so they can read and set them.
    val naming = remember { mutableStateOf(false) }
    // Starts from the saved name when the page opens; the dialog edits this copy.
    val typed = remember { mutableStateOf(vm.settings.yourName) }
    val langOpen = remember { mutableStateOf(false) }
    // The blank code, shown as the phone's language, is put first, before the fixed list.
    val langs = listOf("" to tr("Phone's language")) + LANGS
    // NameAndLanguageRows gets the naming flag, the language list, the active language and the
    // menu flag, and its result is invoked inside the card.
    SettingsCard { with(NameAndLanguageRows(vm, naming, langs, AppLanguage.active, langOpen, ctx)) { invoke() } }
    // The dialog exists only while naming is true. Dismissing it or pressing Cancel is expected to
    // set the flag back through the shared holder.
    if (naming.value) AlertDialog(
        onDismissRequest = { naming.value = false },
        title = { Text(tr("Your name")) },
        text = { NameTextField(typed)() },
        confirmButton = { SaveNameButton(vm, typed, naming)() },
        dismissButton = { CancelNameButton(naming)() },
    )
    Label("Appearance")
    // A local copy of the stored mode, updated together with Appearance.setMode, so the radio
    // moves right away.
    var mode by remember { mutableStateOf(Appearance.mode(ctx)) }
    SettingsCard {
        listOf("system" to "Same as phone", "light" to "Light", "dark" to "Dark").forEach { (m, name) ->
            Choice(name, "", mode == m) { mode = m; Appearance.setMode(ctx, m) }
        }
    }
}

/** The Ember account: sign in with a code sent to the email, or see who is signed in. */
@Composable
private fun AccountPage(vm: ChatViewModel) {
    // A local alias; sign-in and sign-out change the account fields held in these settings.
    val s = vm.settings
    vm.settingsVersion // redraws on sign-in and sign-out
    val scope = rememberCoroutineScope()
    // All four are saveable, so a half-finished sign-in survives rotation. The email starts from
    // the last one saved.
    var email by rememberSaveable { mutableStateOf(s.email) }
    var code by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    var note by rememberSaveable { mutableStateOf("") }
    Label("Your Ember account")
    SettingsCard {
        // Three states are checked in order: a stored account token means signed in, then whether
        // a code has been sent yet, and otherwise waiting for the code.
        if (s.accountToken.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.accountName.ifBlank { s.accountEmail }, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Sign-out runs on the IO dispatcher, and the counter is bumped after it returns, so
            // the redraw sees the cleared token.
            TextButton(onClick = { scope.launch { withContext(Dispatchers.IO) { Account.signOut(s) }; vm.settingsVersion++ } }) { Text(tr("Sign out")) }
        } else if (!sent) {
            Note("Just your email — we send a six-digit code. No password to remember, none for us to keep.")
            Field("Your email", email) { email = it.trim() }
            // Enabled only once the email contains '@'. The note changes before the request
            // starts, so the user sees that it is in progress.
            Button(onClick = {
                note = "Sending your code…"
                scope.launch {
                    // Any exception from asking for the code counts as failure.
                    val ok = withContext(Dispatchers.IO) { runCatching { Account.askForCode(email) }.isSuccess }
                    // The email is stored in settings only after the code was sent, and only then
                    // does the form move to the code step.
                    if (ok) { s.email = email; sent = true; note = tr("Code sent to ") + email } else note = "Couldn't send the code."
                }
            }, enabled = email.contains('@')) { Text(tr("Email me a code")) }
        } else {
            Field("Code from your email", code) { code = it.trim() }
            Row {
                Button(onClick = {
                    scope.launch {
                        // Sends the typed name along with the email and code. Any exception is
                        // kept in the Result instead of being thrown.
                        val r = withContext(Dispatchers.IO) { runCatching { Account.verify(s, email, code, s.yourName) } }
                        // Shows the exception's message, or a fallback when it has none; success
                        // leaves the note empty.
                        note = r.exceptionOrNull()?.let { it.message ?: "That didn't work." } ?: ""
                        // Bumped whether or not verify succeeded, so a token it stored shows as
                        // signed in.
                        vm.settingsVersion++
                    }
                }, enabled = code.isNotBlank()) { Text(tr("Sign in")) }
                // Goes back to the email step and clears the code and the note, but keeps the
                // email typed before.
                TextButton(onClick = { sent = false; code = ""; note = "" }) { Text(tr("Use another email")) }
            }
        }
        if (note.isNotBlank()) Note(note)
    }
}

/** A row that opens a page or a picker: icon, title over what it holds, and its value. */
@Composable
fun SettingsNavRow(icon: Int, title: String, subtitle: String, value: String, onClick: () -> Unit) {
    // The title and subtitle go through tr; the value is shown as given.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(title), fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(tr(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The value is cut to one line with an ellipsis, so a long value cannot push the arrow off
        // the row.
        if (value.isNotBlank()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SettingsDivider() = HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)

/**
 * Every card uses the same rounded surface; content goes into a Column so rows stack.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
        .padding(horizontal = 16.dp, vertical = 6.dp),
    content = content,
)

/**
 * Translated first, then upper-cased, so the translation is looked up with the text as written.
 */
@Composable
private fun Label(text: String) = Text(tr(text).uppercase(), Modifier.padding(start = 6.dp, top = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

/**
 * Every note goes through tr, including status text the view model hands over.
 */
@Composable
private fun Note(text: String) = Text(tr(text), Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

@Composable
private fun SwitchRow(title: String, under: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // Both the row and the switch call onChange with the opposite of on. Nothing changes on screen
    // until the caller stores the new value and passes it back.
    Row(Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr(title))
            if (under.isNotBlank()) Text(tr(under), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Switch(on, onChange)
    }
}

@Composable
private fun Choice(title: String, under: String, on: Boolean, onPick: () -> Unit) {
    // Tapping anywhere on the row picks it, just like the radio itself.
    Row(Modifier.fillMaxWidth().clickable(onClick = onPick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(on, onPick)
        Column {
            Text(tr(title))
            if (under.isNotBlank()) Text(tr(under), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/** A text setting, stored as it is typed. */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // Keyed by label and stored value. The box keeps its own text while the stored value stays the
    // same, and starts over from the stored value whenever that value changes, for example after a
    // caller saves a trimmed copy.
    var text by remember(label, value) { mutableStateOf(value) }
    OutlinedTextField(text, { text = it; onChange(it) }, Modifier.fillMaxWidth(), label = { Text(tr(label)) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}
