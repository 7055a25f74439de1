package com.pelnono.chat

/** Where a chat's replies come from. [baseUrl] is the OpenAI-compatible API root of the cloud
 *  providers; the others are reached through their own clients. */
enum class Provider(
    val title: String,
    val baseUrl: String = "",
    val defaultModel: String = "",
    val searchesOnItsOwn: Boolean = false,
) {
    CHATGPT("ChatGPT", defaultModel = "gpt-5", searchesOnItsOwn = true),
    CLAUDE("Claude API", "https://api.anthropic.com/v1", "claude-sonnet-4-5"),
    OPENAI("OpenAI API", "https://api.openai.com/v1", "gpt-5"),
    GEMINI("Gemini API", "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-2.5-flash"),
    GROK("Grok (xAI) API", "https://api.x.ai/v1", "grok-4"),
    DEEPSEEK("DeepSeek API", "https://api.deepseek.com/v1", "deepseek-chat"),
    KIMI("Kimi API", "https://api.moonshot.ai/v1", "kimi-k2-0905-preview"),
    PERPLEXITY("Perplexity API", "https://api.perplexity.ai", "sonar", searchesOnItsOwn = true),
    OPENROUTER("OpenRouter API", "https://openrouter.ai/api/v1", "openai/gpt-5"),
    CUSTOM("Custom API"),
    DESKTOP("Ember Desktop"),
    LOCAL("On this phone"),
    SSH("SSH");

    val id: String get() = name.lowercase()
}

/** Who draws a picture asked for in a chat. */
enum class ImageProvider(val title: String) {
    CHATGPT("ChatGPT"),
    OPENAI("OpenAI"),
    GEMINI("Gemini"),
    GROK("Grok (xAI)"),
    STABILITY("Stability AI"),
}
