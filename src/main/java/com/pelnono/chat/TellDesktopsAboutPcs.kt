package com.pelnono.chat

/** Tells every saved PC that isn't an Ember CLI device about the whole list of PCs.
 *  Failures for a single PC are ignored. */
fun ChatViewModel.tellDesktopsAboutPcsJob(all: List<ProviderSettings.SavedPc>) {
    // Ember CLI PCs are not told, but they still appear in the list that is sent.
    for (pc in all.filterNot { it.kind.contains("Ember CLI") }) {
        runCatching { tellPcAboutPcs(settings, pc, all) }
    }
}
