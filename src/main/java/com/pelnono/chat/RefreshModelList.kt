package com.pelnono.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Fetches a provider's live model list after [delayMs] and enables newly
 * discovered chat models (except for OpenRouter).
 */
suspend fun ChatViewModel.refreshModelList(p: Provider, delayMs: Long) {
    delay(delayMs)
    main.post { catalogStatus[p.name] = "Loading…" }
    try {
        val fresh = ModelCatalog.fetch(settings, p, tokens)
        // The lists are read and written in one go: a refresh that overlaps another would
        // otherwise take the catalog the other has written with the enabled list it has not yet
        // written, and save an empty list.
        synchronized(ModelCatalog) {
            val previous = settings.catalog(p)
            val enabled = settings.models(p)
            // Ids in neither the old nor the new catalog were added by hand and survive the refresh.
            val manual = if (settings.hasModelList(p)) enabled.filter { id -> id !in previous && id !in fresh.chat } else emptyList()
            val newEnabled =
                if (previous.isEmpty()) {
                    (ModelCatalog.defaults(p, fresh.chat) +
                        enabled.filter { it in fresh.chat }).distinct() + manual
                } else {
                    // New OpenRouter models are never enabled automatically. Other providers enable
                    // every newly listed chat model.
                    val added =
                        if (p == Provider.OPENROUTER) emptyList()
                        else fresh.chat.filter { it !in previous }
                    (enabled.filter { it in fresh.chat } + added).distinct() + manual
                }

            settings.setCatalog(p, fresh.chat, fresh.image)
            settings.setModels(p, newEnabled)
        }
        main.post {
            catalogStatus.remove(p.name)
            settingsChanged()
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled refresh isn't reported as a load failure.
        throw e
    } catch (e: Exception) {
        main.post {
            catalogStatus[p.name] =
                String.format(tr("Couldn't load list: %s"), e.message?.take(80))
        }
    }
}
