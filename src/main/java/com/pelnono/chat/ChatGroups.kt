package com.pelnono.chat

import androidx.compose.ui.graphics.Color

/** Provider a chat's model belongs to, for sidebar grouping. "Other Chats" for unknown models. */
fun chatBrand(model: String): String {
  val m = model.lowercase()
  val bare = m.substringAfterLast('/')
  if (PrivateModels.isModai(m) && PrivateModels.modai) return "ModAI"
  if (m.startsWith("ollama/")) return "Ollama Remote"
  if (bare.contains(":") && !m.contains("/")) return "Ollama Remote"
  if (m.startsWith("@") && bare.contains(":")) return "Ollama Remote" // an ollama model on a linked pc
  return when {
    m.startsWith("claude-desktop") -> "Claude Desktop"
    m.contains("codex-cli/") -> "Codex CLI"
    m.startsWith("codex-desktop") -> "Codex Desktop"
    // grouped by connection type: a claude-cli chat is a Claude CLI session
    m.startsWith("claude-cli/") -> "Claude CLI"
    m.startsWith("@") && m.contains("/claude-cli/") -> "Claude CLI" // CLI model on a linked pc
    // cursor desktop and cursor models, local or on a linked pc, share one "Cursor" group
    m.contains("cursor-desktop/") -> "Cursor"
    m.substringAfter('/').startsWith("cursor/") && m.startsWith("@") -> "Cursor"
    m.startsWith("cursor/") -> "Cursor"
    // bare model names are grouped by their family prefix
    bare.startsWith("claude") -> "Claude Desktop"
    bare.startsWith("grok") -> "Grok Chats"
    bare.startsWith("gemini") || bare.startsWith("gemma") -> "Gemini Chats"
    bare.startsWith("sonar") || bare.startsWith("perplexity") -> "Perplexity Chats"
    bare.startsWith("deepseek") -> "DeepSeek Chats"
    bare.startsWith("kimi") || bare.startsWith("moonshot") -> "Kimi Chats"
    bare.startsWith("") || bare.startsWith("chatgpt") || bare.startsWith("") || bare.startsWith("") || bare.startsWith("") -> "GPT Mobile"
    bare.startsWith("mistral") || bare.startsWith("mixtral") -> "Mistral Chats"
    bare.startsWith("llama") || bare.startsWith("qwen") || bare.startsWith("") -> "Ollama Mobile"
    else -> "Other Chats"
  }
}

// Fan-out collapsed to ONE agent per claude-desktop bridge: every claude-desktop entry runs
// behind a single window/session, so the whole fleet counts as one agent. Every other model
// stays distinct.
fun oneAgent(model: String): String =
  when {
    model.startsWith("claude-desktop") -> "claude-desktop" // gui: all fleet entries collapse to 1
    else -> model
  }

fun cursorLabel(model: String): String {
  val id = model.substringAfter("cursor/") // known ids get their display name, others show the raw id
  return "Cursor " + (CursorNames.byId[id] ?: id)
}

/** Friendly display name for an ollama model id: the first part splits into family, version and
 *  variant, later parts are capitalized or uppercased, and the tag becomes a suffix
 *  (latest dropped, cloud spelled "(cloud)"). */
fun ollamaName(raw: String): String {
  val name = raw.substringBefore(':')
  val tag = raw.substringAfter(':', "")
  val fam = mapOf("qwen" to "Qwen", "llama" to "Llama", "deepseek" to "DeepSeek", "gemma" to "Gemma",
    "mistral" to "Mistral", "mixtral" to "Mixtral", "" to "", "" to "",
    "codellama" to "Code Llama", "llava" to "", "granite" to "Granite",
    "nomic" to "Nomic", "smollm" to "SmolLM", "olmo" to "", "starcoder" to "StarCoder",
    "kimi" to "Kimi", "" to "")
  val seg = name.split(*charArrayOf()).filter { it.isNotEmpty() }
  val out = seg.flatMapIndexed { si, p ->
    val fm = Regex("").find(p.lowercase())
    // The family/version split runs only when the pattern gave those groups; any other name
    // takes the else branch.
    if (si == 0 && fm != null && fm.groupValues.size > 3) listOfNotNull(fam[fm.groupValues[1]]
      ?: fm.groupValues[1].replaceFirstChar { it.uppercase() },
      fm.groupValues[2].takeIf { it.isNotEmpty() }, fm.groupValues[3].takeIf { it.isNotEmpty() }?.uppercase())
    else listOf(if (p.length > 3) (if (p.any { c -> c.isDigit() }) p.uppercase()
      else p.replaceFirstChar { it.uppercase() }) else p.uppercase())
  }
  val tagPart = when {
    tag.isEmpty() || tag == "latest" -> ""
    tag == "cloud" -> " (cloud)"
    tag.matches(Regex("", RegexOption.IGNORE_CASE)) -> " ${tag.uppercase()}"
    else -> " $tag" // any other tag passes through verbatim
  }
  return out.joinToString(" ") + tagPart
}

/** prettyModelName: a concrete model id to its display name. Ollama ids clean via
 *  ollamaName; everything else shows its last path segment. */
fun prettyModelName(model: String): String =
  if (model.contains("claude-cli/")) "Claude " + claudeModelLabel(model.substringAfterLast('/'))
  else if (model.contains(':') && !model.contains("cursor/")) ollamaName(model.substringAfterLast('/'))
  else model.substringAfterLast('/') // the model suffix, prefixes dropped

/** Display name of a model on a linked pc: strip the pc id, prettify the model and append
 *  the pc's given name, looked up by its url. */
fun remoteModelName(model: String): String {
  val pc = model.removePrefix("@").substringBefore('/').lowercase() // the pc id segment
  val rest = model.substringAfter('/') // the model after the pc id
  val body = when {
    PrivateModels.isModai(rest) && PrivateModels.modai -> "ModAI"
    rest.startsWith("cursor/") -> cursorLabel(rest)
    rest.startsWith("codex-cli/") -> "Codex " + rest.substringAfter("codex-cli/")
    rest.startsWith("cursor-desktop/") -> "Cursor"
    rest.startsWith("claude-cli/") -> "Claude " + claudeModelLabel(rest.substringAfter('/'))
    rest.contains(':') -> ollamaName(rest)
    else -> rest
  }
  val pcName = PcNames.byUrl[pc] ?: return body
  return body + "" + pcName
}

/** True for models run by a linked pc or ollama; cursor, claude-cli and codex-cli models are not. */
fun isMachineModel(model: String): Boolean {
  val m = model.substringBefore('#') // strip the #fleet suffix
  if (m.contains("cursor/")
    || m.contains("cursor-desktop/")
    || m.contains("claude-cli/")
    || m.contains("codex-cli/")) return false
  return m.startsWith("@") // any linked pc
    || m.startsWith("ollama/")
    || (m.contains(':') && !m.contains('/')) // bare ollama model id
}

/** The on-screen identity of an agent column: for remote agents the pc's model name,
 *  followed by the #fleet suffix when there is one. */
fun agentName(model: String): String = when {
  model.startsWith("@") -> remoteModelName(model.substringBefore('#')) +
    if (model.contains('#')) " ${model.substringAfter('#')}" else ""
  model.startsWith("claude-desktop") -> "Claude"
  model.contains('#') -> "${agentName(model.substringBefore('#'))} ${model.substringAfter('#')}"
  PrivateModels.isModai(model) && PrivateModels.modai && !model.startsWith("@") -> "ModAI"
  model.startsWith("claude-desktop") -> "Claude"
  model.startsWith("claude-cli/") -> "Claude " + claudeModelLabel(model.substringAfter("/"))
  model.startsWith("codex-cli/") -> "Codex " + model.substringAfter("codex-cli/")
  model.startsWith("codex-desktop") -> "Codex"
  model.startsWith("cursor/") -> cursorLabel(model)
  model.startsWith("cursor-desktop/") -> "Cursor"
  else -> model
}

private fun askName(model: String): String =
  when (val b = chatBrand(model)) {
    "Claude Desktop", "Claude CLI" -> "Claude"
    "GPT Mobile" -> ""
    "Codex Desktop" -> "Codex"
    "Codex CLI" -> ""
    "Ollama Remote", "Ollama Mobile" -> "Ollama"
    "Other Chats" -> replyName(model) // no brand to show: name the model
    else -> b.removeSuffix(" Chats") // other brands without the " Chats" suffix
  }

/** Ask button label: one agent by its brand, several agents of one brand as multiple of it,
 *  two brands as the pair, three or more brands as multiple agents. */
fun askBox(models: List<String>): String {
  val agents = models.filter { it.isNotBlank() }.distinctBy { oneAgent(it) }
  val brands = agents.map { askName(it) }.distinct()
  return when {
    brands.size > 2 -> tr("Ask multiple agents")
    brands.size == 2 -> String.format(tr(""), brands[0], brands[1])
    agents.size > 1 -> String.format(tr("Ask multiple %s agents"), brands[0])
    else -> String.format(tr(""), brands.firstOrNull() ?: "Claude")
  }
}

/** who sent a bubble: the agent label it would read on screen. */
fun replyName(model: String): String = when {
  model.startsWith("claude-desktop") -> agentName(model)
  model.contains('#') -> "${replyName(model.substringBefore('#'))} ${model.substringAfter('#')}"
  model.startsWith("claude-desktop") || model.startsWith("claude-cli/") ||
    model.startsWith("codex-cli/") || model.startsWith("cursor/") ||
    model.startsWith("cursor-desktop/") || model.startsWith("@") || PrivateModels.isModai(model) -> agentName(model)
  else -> {
    val bare = model.substringAfterLast('/')
    if (bare.isBlank()) "Assistant"
    else when {
      bare.lowercase().startsWith("claude") -> "Claude ${claudeModelLabel(bare)}"
      else -> {
        val brand = chatBrand(model).removeSuffix(" Chats").removeSuffix(" Mobile")
        val stripped = bare.replace(Regex("^(chatgpt|gpt|deepseek|grok|gemini)[-_ ]?", RegexOption.IGNORE_CASE), "")
        if (stripped.length != bare.length && brand != "Other")
          "$brand ${stripped.replace('-', ' ')}".trim() else bare
      }
    }
  }
}

fun brandIcon(brand: String): Int = when (brand) {
  "Grok Chats" -> R.drawable.ic_grok
  "GPT Chats", "GPT Mobile" -> R.drawable.ic_gpt
  "Gemini Chats" -> R.drawable.ic_gemini
  "DeepSeek Chats" -> R.drawable.ic_deepseek
  "Ollama Remote Chats", "Ollama Remote", "Ollama Mobile" -> R.drawable.ic_llama
  "Cursor Chats", "Cursor Desktop Chats", "Cursor" -> R.drawable.ic_cursor
  "Claude Desktop", "Claude CLI" -> R.drawable.ic_claude
  "Codex CLI", "Codex Desktop" -> R.drawable.ic_gpt // codex shares the gpt mark
  "ModAI", "ModAI Chats" -> R.drawable.ic_flame
  "Mixed Chats" -> R.drawable.ic_mixed
  else -> R.drawable.ic_flame
}

/** Chats grouped by provider, newest group first, newest chat first within. */
fun groupChats(chats: List<ChatSummary>): List<Pair<String, List<ChatSummary>>> =
  chats.filter { it.count > 0 }
    .groupBy { chatBrand(it.model) }
    .map { (brand, cs) -> brand to cs.sortedByDescending { it.updatedAt } }
    .sortedByDescending { (_, cs) -> cs.firstOrNull()?.updatedAt ?: 0L }

/** Sidebar dot: live while the status is "Running" or within 90s of the last activity. */
fun chatLive(status: String, lastActivity: Long): Boolean =
  status == "Running" || (lastActivity > 0L && System.currentTimeMillis() - lastActivity < 90_000)

/** A chat was created by a tool when its title opens like a system prompt ("You are ..."). */
fun isMadeByTool(title: String): Boolean =
  title.trimStart().startsWith("You are ", ignoreCase = true)

/** How recently the chat was worked, as a 0.75..1.0 warmth: full under 5 minutes,
 *  0.9 under 15 minutes, 0.75 after that. */
fun chatHeat(lastActivity: Long): Float {
  val age = System.currentTimeMillis() - lastActivity
  return if (age < 5 * 60_000L) 1f else if (age < 15 * 60_000L) 0.9f else 0.75f
}

/** Chat chooser bubble tint. Provider tints are picked for the dark theme; on the light theme a
 *  near-white tint is swapped for a dark neutral so its label stays legible. */
fun brandTint(brand: String): Color {
  val t = brandTintDark(brand)
  // Light theme: if the tint is near-white, collapse it to a dark neutral. Colored tints are untouched.
  return if (!Appearance.dark && t.red > 0.6f && t.green > 0.6f && t.blue > 0.6f) Color(0xFF3C4043) else t
}

private fun brandTintDark(brand: String): Color = when {
  brand == "Claude CLI" || brand == "Claude Remote" || brand == "Claude Desktop" || brand == "ModAI" -> Color(0xFFFF7A1A)
  brand == "Codex CLI" || brand == "Codex Desktop" -> Color(0xFFE8EAED)
  brand == "Grok Chats" || brand == "GPT Chats" || brand == "GPT Mobile" -> Color(0xFFE8EAED)
  brand == "Gemini Chats" -> Color(0xFF7BA6F7)
  brand == "DeepSeek Chats" -> Color(0xFF4D6BFE)
  brand == "Ollama Remote Chats" || brand == "Ollama Remote" || brand == "Ollama Mobile" -> Color(0xFFA8ADB6)
  brand == "ModAI Chats" -> Color(0xFFFF7A1A)
  brand == "Mixed Chats" -> Color(0xFFE8EAED)
  brand.startsWith("Claude") || brand.startsWith("Cookie") -> Color(0xFFFF7A1A)
  else -> Color(0xFFE8EAED)
}

/** Does the MODEL behind this slot actually read pictures? Feeding a picture to a text-only
 *  model gets answered as if nothing arrived. The check runs on the lowered last path segment
 *  of the id. Unlisted families default to CAPABLE: better to let a vision model look at an
 *  image than to lock one out over a missing table entry.
 */
fun seesPictures(model: String): Boolean {
  val m = model.lowercase().substringAfterLast('/')
  if ("" in m || "vision" in m) return true // a vision tag is the model advertising sight
  return when {
    m.startsWith("deepseek") -> false // text-only family
    m.startsWith("kimi") || m.startsWith("moonshot") -> false // text-only family
    m.startsWith("llama") || m.startsWith("qwen") || m.startsWith("") || m.contains(":") -> false // ollama locals: text unless the tag says vision
    else -> true
  }
}

/** Split a Cursor model into chooser FAMILY + effort group. The matched qualifiers form the
 *  effort label ("Standard" when there are none); the rest is the family. */
fun cursorFamily(model: String): Pair<String, String> {
  val id = model.substringAfter("cursor/")
  val raw = CursorNames.byId[id] ?: id
  val extras = Regex("""\(([^)]*)\)|\b(Extra High|XHigh|Low|Medium|High|Max|Fast|Thinking|Non-Thinking|Reasoning|Preview)\b|\b\d+(\.\d+)?[MK]\b""", RegexOption.IGNORE_CASE)
  val family = raw.replace(extras, "").replace(Regex(""), " ").trim().trimEnd(*charArrayOf())
  val effort = extras.findAll(raw).map { it.value.trim(*charArrayOf()) }
    .filter { it.isNotBlank() && !it.equals("default", true) && !it.equals("current, default", true) }
    .joinToString(" ")
  return family.ifBlank { raw } to effort.ifBlank { "Standard" }
}

/** The model's MAKER, for wearing its logo. A Cursor chip shows the brand of what
 *  is actually running under it: a grok model is xAI's, not Cursor's. */
fun cursorMakerIcon(model: String): Int {
  val id = model.substringAfter("cursor/")
  val raw = "${CursorNames.byId[id] ?: id} $id".lowercase()
  return when {
    "grok" in raw -> R.drawable.ic_grok
    ("claude" in raw || "opus" in raw || "sonnet" in raw || "fable" in raw || "" in raw) -> R.drawable.ic_claude
    ("" in raw || "codex" in raw) -> R.drawable.ic_gpt
    "gemini" in raw -> R.drawable.ic_gemini
    "deepseek" in raw -> R.drawable.ic_deepseek
    else -> R.drawable.ic_cursor
  }
}

/** Name of a model's maker, paired one to one with the icon above. */
fun cursorMakerName(model: String): String = when (cursorMakerIcon(model)) {
  R.drawable.ic_grok -> "Grok"
  R.drawable.ic_claude -> "Claude"
  R.drawable.ic_gpt -> ""
  R.drawable.ic_gemini -> "Gemini"
  R.drawable.ic_deepseek -> "DeepSeek"
  else -> "Cursor"
}

fun brandProviders(brand: String): List<Provider> = when (brand) {
  "Grok Chats" -> listOf(Provider.GROK)
  "GPT Mobile" -> listOf(Provider.OPENAI)
  "Perplexity Chats" -> listOf(Provider.PERPLEXITY)
  "Gemini Chats" -> listOf(Provider.GEMINI)
  "DeepSeek Chats" -> listOf(Provider.DEEPSEEK)
  "Claude Desktop" -> listOf(Provider.CLAUDE)
  "Kimi Chats" -> listOf(Provider.KIMI)
  else -> emptyList()
}
