/*
 * Drives sign-in: opens a local login server, shows the sign-in page, waits for the returned code,
 * exchanges it for tokens, saves them and refreshes ChatGPT models on the main thread. Any
 * exception becomes the status text, and the keep-alive always stops.
 */
package com.pelnono.chat

import android.app.Activity
import android.app.Application
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatViewModel.runSignIn(ctx: Application, activity: Activity) {
    try {
        LoginKeepAlive.start(ctx)
        // Closes a server left from an earlier attempt before opening a new one.
        loginServer?.close()
        val server = Auth.openServer().also { it.soTimeout = 600_000; loginServer = it }
        val pending = Auth.begin()
        withContext(Dispatchers.Main) { openSignInPage(activity, pending, this@runSignIn) }

        val (raw, exchanged) = server.use {
            Auth.awaitCode(pending, it) { raw ->
                main.post { signInStatus = "Finishing sign-in…" }
                // Two tries at the exchange, pausing a second after each network failure
                repeat(2) {
                    try { return@awaitCode Auth.exchange(raw, pending.verifier) }
                    catch (e: IOException) { Thread.sleep(1000) }
                }
                null
            }
        }
        // A null means both tries inside the callback failed, so exchangeWithRetry tries again
        // here.
        val tokens = exchanged ?: exchangeWithRetry(raw, pending.verifier)
        Auth.save(ctx, tokens)
        withContext(Dispatchers.Main) {
            this@runSignIn.tokens = tokens
            signInStatus = ""
            settingsVersion++
            refreshModels(Provider.CHATGPT, true)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { signInStatus = e.message ?: "Sign-in failed" }
    } finally {
        LoginKeepAlive.stop(ctx)
    }
}
