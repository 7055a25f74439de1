package com.pelnono.chat

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = ProviderSettings(application)

    private val main = Handler(Looper.getMainLooper())

    private val resumed = MutableStateFlow(false)

    /** Download progress text per local model, keyed by model id. */
    val localProgress = mutableStateMapOf<String, String>()
    /** Download fraction 0f..1f per local model (absent when size is unknown). */
    val localFraction = mutableStateMapOf<String, Float>()
    /** Last local-install error; empty when there is none. */
    var localError by mutableStateOf("")

    fun chooseImageProvider(ip: ImageProvider) {
        settings.setImageProvider(ip); setImageProvider(ip)
    }

    /** Begin downloading a local model in the background. Progress streams into
     *  [localProgress] and [localFraction]. Does nothing if it is already downloading. */
    fun installLocal(m: LocalLlm.Model) {
        // An id stays in localProgress from here until the completion post removes it, so this
        // blocks a second download of the same model while one is running.
        if (m.id in localProgress) return
        localError = ""
        localProgress[m.id] = "Starting download…"
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The progress callback runs on the IO dispatcher, so every write to the Compose state
            // maps is posted to the main thread.
            val ok = LocalLlm.install(ctx, m) { s ->
                main.post {
                    // Percent and progress when the size is known, else the raw count.
                    localProgress[m.id] = if (s.total > 0)
                        "${(100 * s.done / s.total)}% · $s" else "${s.done}"
                    // The fraction is set only when the total is known and positive, which also
                    // avoids dividing by zero. For example, 50 done of 200 gives 0.25.
                    s.total.takeIf { it > 0 }?.let { localFraction[m.id] = s.done.toFloat() / it }
                }
            }
            main.post {
                // Removal happens whether the install succeeded or failed, so the guard above
                // clears and the model can be tried again.
                localProgress -= m.id
                localFraction -= m.id
                // Keep the reason; a failure that is not retryable says so.
                localError = if (ok) "" else {
                    // The failure is read only after install returns. If it is null, the generic
                    // message is shown instead.
                    val why = LocalLlm.lastFailure
                    if (why != null) {
                        val red = if (why.retryable) ""
                                  else " " + getApplication<Application>().getString(R.string.err_registry_no_retry_hf)
                        getApplication<Application>().getString(R.string.err_local_install,
                            LocalLlm.failureLabel(getApplication(), why)) + red
                    } else getApplication<Application>().getString(R.string.settings_local_failed)
                }
                // Runs after either outcome so views built from the installed set are refreshed.
                settingsChanged()
            }
        }
    }

    fun cancelLocal(m: LocalLlm.Model) = LocalLlm.cancelInstall(m)

    fun deleteLocal(m: LocalLlm.Model) {
        // Deleting is refused while busy.
        if (busy) return
        LocalLlm.delete(getApplication(), m); settingsChanged()
    }

    fun attach(uri: Uri) {
        attachError = ""
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val a = Images.load(getApplication(), uri)
                // pending is Compose-observed, so it is only changed on the main thread.
                main.post { pending.add(a) }
            } catch (e: Exception) {
                main.post { attachError = e.message ?: "Couldn't load that picture" }
            }
        }
    }

    /** Marks whether the screen is in the foreground; on resume it refreshes the chats. */
    fun setResumed(value: Boolean) {
        resumed.value = value
        if (value) {
            startNewDayIfNeeded()
            loadRemoteChats()
            syncChats()
            // Release slots that went stale while backgrounded.
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) {
                // Reads and releases run off the main thread, and this does not delay the refresh
                // calls above.
                Pcs.of(ctx).all().filter { Pcs.slotStale(it) }.forEach { Pcs.releaseSlot(ctx, it) }
            }
        }
    }

    /** Whether provider [p] is set up enough to offer its models. */
    private fun usable(p: Provider): Boolean = when {
        p == Provider.CHATGPT -> tokens != null
        p == Provider.LOCAL -> LocalLlm.available && LocalLlm.installed(getApplication()).isNotEmpty()
        p == Provider.CUSTOM -> settings.customUrl.isNotBlank()
        p == Provider.DESKTOP -> settings.desktopUrl.isNotBlank()
        // SSH needs a host, a user and a key.
        p == Provider.SSH -> settings.sshHost.isNotBlank() && settings.sshUser.isNotBlank() &&
                SshKeys.hasKey(settings)
        else -> settings.key(p).isNotBlank()
    }

    /** Model choices for the picker, built fresh on every call from the usable
     *  providers and the other saved PCs. */
    fun modelChoices(): List<ModelChoice> {
        // Bare model names already reached through your own providers; the desktop
        // list drops these so the same model is not shown twice.
        val ownProviders = Provider.entries.filter { it != Provider.DESKTOP && usable(it) }
        // Only the part after the last slash is kept. For example, "vendor/name" becomes "name",
        // so a desktop id "x/name" is treated as already owned.
        val ownModels = ownProviders.flatMap { settings.models(it) }
            .map { it.substringAfterLast('/') }.toSet()
        return (Provider.entries
            // ChatGPT leads the list.
            .sortedBy { it != Provider.CHATGPT }
            .filter { usable(it) }
            .flatMap { p ->
                val fetched = if (p == Provider.LOCAL) LocalLlm.installed(getApplication()).map { it.id }
                              else settings.models(p).filterNot {
                                  // Ids routed through a desktop host are kept out of the other
                                  // providers' lists.
                                  it.startsWith("claude-desktop/") || it.startsWith("ollama/")
                              }
                // Whether the active desktop PC is an Ember CLI host.
                val pc = settings.savedPcs().firstOrNull {
                    // The saved PC matches the active desktop URL after trimming, ignoring case.
                    it.url.equals(settings.desktopUrl.trim(), ignoreCase = true)
                }
                val cliOnly = pc?.kind?.contains("Ember CLI") == true
                val mine = if (p == Provider.DESKTOP)
                    // Drop models you already have, and on an Ember CLI host also direct
                    // ids like "name:tag" without a slash and cursor/ ids.
                    fetched.filterNot {
                        // For example, "name:tag" is dropped on an Ember CLI host, but
                        // "a/name:tag" is kept unless "name:tag" is among your own models.
                        it.substringAfterLast('/') in ownModels ||
                        (cliOnly && it.contains(':') && !it.contains('/')) ||
                        (cliOnly && it.startsWith("cursor/"))
                    }
                else fetched
                // No models listed: still offer the provider with its default model.
                val names = if (mine.isEmpty() && p != Provider.LOCAL && p != Provider.DESKTOP
                    && p.defaultModel.isNotBlank()) listOf(p.defaultModel) else mine
                names.map { ModelChoice(p, it) }
            } + otherPcModels())
            .filterNot { PrivateModels.isModai(it.model) && !PrivateModels.modai }
    }

    /** Chat models on your other saved PCs, as @host-tagged choices. */
    private fun otherPcModels(): List<ModelChoice> {
        if (settings.savedPcs().isEmpty()) return emptyList()
        val vps = settings.pcsShown().filter { it.has.contains("ollama") || it.kind.contains("Ember CLI") }
            .flatMap { pc -> settings.pcModels(pc.url).map { ModelChoice(Provider.DESKTOP, "@${pc.url}/$it") } }
        // Claude CLI models on the other shown PCs that run claude-cli or Ember CLI;
        // the active PC is left out.
        val cliClaude = settings.pcsShown().filter {
            !it.url.equals(settings.desktopUrl.trim(), true) && settings.pcShown(it.url) &&
            (it.has.contains("claude-cli") || it.kind.contains("Ember CLI"))
        }.flatMap { pc -> listOf("opus", "sonnet", "haiku", "fable")
            .map { ModelChoice(Provider.DESKTOP, "@${pc.url}/claude-cli/$it") } }
        // Discovered PC models come first, then the fixed claude-cli names for each qualifying PC.
        return vps + cliClaude
    }

    /** Discover the models of every other shown PC in the background; the active
     *  PC is left out. */
    fun learnAllPcs() {
        val active = settings.desktopUrl.trim()
        val others = settings.pcsShown().filter { !it.url.equals(active, true) }
        if (others.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            var added = 0
            for (pc in others) {
                // PCs are queried one at a time, and added sums the number of models each returns.
                added += withPcUrl(pc.url) { DesktopChat.discoverModels(getApplication()) }.size
            }
            main.post {
                settings.addNote(getApplication<Application>().getString(R.string.note_learned_pcs, others.size, added))
                settingsChanged()
            }
        }
    }

}
