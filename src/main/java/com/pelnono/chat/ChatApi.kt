/*
 * Forwards every streaming request to CodexLink with all arguments in the same order, so callers
 * depend only on this object.
 */
package com.pelnono.chat

/** Streams chat replies; the work is done by [CodexLink]. */
object ChatApi {

    class HttpError(val code: Int, message: String) : Exception(message)

    data class Msg(val role: String, val text: String, val images: List<String> = emptyList())

    @Throws(Exception::class)
    fun stream(
        tokens: Auth.Tokens,
        model: String,
        sessionId: String,
        history: List<Msg>,
        onDelta: (String) -> Unit,
        onImage: (String) -> Unit = {},
        forceImage: Boolean = false,
        onSource: (Source) -> Unit = {},
        onImageStart: () -> Unit = {},
        onAlive: () -> Unit = {},
    ) {
        // Omitted callbacks arrive as empty lambdas, so CodexLink always receives a function for
        // each one.
        CodexLink.stream(tokens, model, sessionId, history, onDelta, onImage, forceImage, onSource, onImageStart, onAlive)
    }
}
