package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/** The web lookup for the models that don't search by themselves: DuckDuckGo's plain results
 *  page (no key needed), then the text of the first few pages found. */
object WebSearch {
    class Hit(val source: Source, val snippet: String)

    private val LINK = Regex("""class="result__a"[^>]*href="([^"]+)"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)
    private val SNIPPET = Regex("""class="result__snippet"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)

    private fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 10_000; readTimeout = 15_000
        setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Ember")
        inputStream.bufferedReader().use { it.readText() }
    }

    /** Tags, scripts and entities out, whitespace collapsed. */
    private fun plain(html: String) = html
        .replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>"), " ").replace(Regex("<[^>]+>"), " ")
        .replace("&amp;", "&").replace("&quot;", "\"").replace("&#x27;", "'").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
        .replace(Regex("\\s+"), " ").trim()

    /** The first five results for [q]. */
    fun find(q: String): List<Hit> {
        val html = get("https://html.duckduckgo.com/html/?q=" + URLEncoder.encode(q, "UTF-8"))
        val snippets = SNIPPET.findAll(html).map { plain(it.groupValues[1]) }.toList()
        return LINK.findAll(html).take(5).toList().mapIndexed { i, m ->
            // Results link through DuckDuckGo's redirect; the address itself rides in "uddg".
            val href = m.groupValues[1].replace("&amp;", "&")
            val url = href.substringAfter("uddg=", "").substringBefore('&').ifEmpty { null }
                ?.let { URLDecoder.decode(it, "UTF-8") } ?: href
            Hit(Source(plain(m.groupValues[2]), url), snippets.getOrElse(i) { "" })
        }
    }

    /** What the results say: each one's snippet, and the start of the first three pages' text. */
    fun read(hits: List<Hit>): String = hits.mapIndexed { i, h ->
        val page = if (i < 3) runCatching { plain(get(h.source.url)).take(1500) }.getOrDefault("") else ""
        "[${i + 1}] ${h.source.title} (${h.source.url})\n${h.snippet}" + (if (page.isEmpty()) "" else "\n$page")
    }.joinToString("\n\n")
}
