package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.json.JSONArray
import java.util.Locale

/**
 * Stable per-agent voices.
 *
 * Each agent's voice is picked once, deterministically, and persisted:
 *  - stored per agent name,
 *  - agents are remembered in registration order,
 *  - a new agent takes the first voice not already held by another agent,
 *  - an explicit choice from the voice picker overrides the stored pick.
 */
object AgentVoices {
    private const val PREFS = "agent_voices_by_model"
    private const val KNOWN = "known"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or malformed stored JSON reads as no agents.
     */
    fun known(ctx: Context): List<String> = runCatching {
        val a = JSONArray(prefs(ctx).getString(KNOWN, "[]"))
        List(a.length()) { i -> a.getString(i) }
    }.getOrDefault(emptyList())

    /** Record the agent's name, keeping registration order. */
    private fun remember(ctx: Context, agent: String) {
        val k = known(ctx)
        if (agent in k) return
        prefs(ctx).edit().putString(KNOWN, JSONArray(k + agent).toString()).apply()
    }

    // ── Kokoro: interleave the sorted catalogue and take the first free voice ──

    fun kokoroFor(ctx: Context, agent: String, lead: Int): Int {
        remember(ctx, agent)
        val p = prefs(ctx)
        val key = "kokoro:$agent"
        // A stored pick, including one set by chooseKokoro, is re-checked through validVoice on
        // every read.
        if (p.contains(key)) return KokoroVoice.validVoice(p.getInt(key, lead))
        val ids = KokoroVoice.voiceIds
        // With fewer than two voices there is nothing to choose, so lead is returned and not
        // stored.
        if (ids.size < 2) return lead
        // Group the label-sorted voices by the first two label characters and
        // round-robin across the groups; pick the first voice not already held
        // (or the lead); if all are held, fall back by registration index.
        val taken = (known(ctx).filter { it != agent }.map { p.getInt("kokoro:$it", -1) }
            .toSet() + lead)
        val groups = ids.sortedBy(KokoroVoice::label).groupBy { KokoroVoice.label(it).take(2) }.values
        // Round-robin order: groups [a1, a2] and [b1] give a1, b1, a2. Neighbouring agents
        // therefore tend to get voices from different groups.
        val interleaved = (0 until groups.maxOf { it.size })
            .flatMap { i -> groups.mapNotNull { it.getOrNull(i) } }
        val i = known(ctx).indexOf(agent)
        // The remember() call above adds the agent before this lookup, so i is never -1 here. With
        // ids of size 5, the agent at registration index 7 falls back to ids[2].
        val pick = interleaved.firstOrNull { it !in taken } ?: ids[i % ids.size]
        p.edit().putInt(key, pick).apply()
        return pick
    }

    /** Honour an explicit user correction (from the voice picker). */
    fun chooseKokoro(ctx: Context, agent: String, id: Int) {
        remember(ctx, agent)
        prefs(ctx).edit().putInt("kokoro:$agent", id).apply()
    }

    // ── Android TTS: the same, over the language's installed voices ──

    /** Installed voices for the default locale's language that need no network. */
    fun googleVoices(tts: TextToSpeech?): List<Voice> {
        return runCatching {
            val lang = Locale.getDefault().language
            tts?.voices.orEmpty()
                .filter { it.locale.language == lang && !it.isNetworkConnectionRequired }
                .filter { v -> v.features?.contains("notInstalled") != true }
                .sortedBy { it.name }
        }.getOrDefault(emptyList())
    }

    fun googleFor(ctx: Context, tts: TextToSpeech?, agent: String): Voice? {
        remember(ctx, agent)
        val voices = googleVoices(tts)
        if (voices.isEmpty()) return null
        val p = prefs(ctx)
        val key = "google:$agent"
        // A stored pick is reused while that voice is still available.
        p.getString(key, null)?.let { saved ->
            voices.find { it.name == saved }?.let { return it }
        }
        // Group voices by locale country and round-robin across the groups;
        // skip voices held by other agents and the engine's default voice.
        val taken = (known(ctx).filter { it != agent }
            .mapNotNull { p.getString("google:$it", null) }.toSet() +
            listOfNotNull(runCatching { tts?.defaultVoice?.name }.getOrNull()))
        val groups = voices.groupBy { it.locale.country }.values
        val interleaved = (0 until groups.maxOf { it.size })
            .flatMap { i -> groups.mapNotNull { it.getOrNull(i) } }
        // When every voice is held, nothing is stored, so a later call tries again.
        val pick = interleaved.firstOrNull { it.name !in taken } ?: return null
        p.edit().putString(key, pick.name).apply()
        return pick
    }

    fun chooseGoogle(ctx: Context, agent: String, name: String) {
        remember(ctx, agent)
        prefs(ctx).edit().putString("google:$agent", name).apply()
    }

    fun googleChosen(ctx: Context, agent: String): String? =
        prefs(ctx).getString("google:$agent", null)

    /** Display label: country (or language), numbered when the country has several voices. */
    fun googleLabel(v: Voice, all: List<Voice>): String {
        val where = v.locale.displayCountry.ifBlank { v.locale.displayLanguage }
        val same = all.filter { it.locale.country == v.locale.country }
        // Two French voices are labelled "France 1" and "France 2", numbered in the order of all.
        return if (same.size > 1) "$where ${same.indexOf(v) + 1}" else where
    }
}
