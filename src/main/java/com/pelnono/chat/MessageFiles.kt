package com.pelnono.chat

import android.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Prefix marking a file entry inside a message's details list. */
const val FILE_TAG = "file:"

/** Matches an inline image request such as `[image: a cat in a hat]`. */
internal val PICTURE_ASKED = Regex("""\[image:\s*([^\]]+)\]""", RegexOption.IGNORE_CASE)

/** Returns the text of a picked document, or null if it doesn't look like text or can't be decoded.
 *  Long text is cut at 100,000 characters. */
fun fileText(d: PickedDoc): String? {
    // A name with no dot yields an empty extension, which leaves only the MIME check.
    val ext = d.name.substringAfterLast('.', "").lowercase()
    val texty = d.mime.startsWith("text/") || d.mime.contains("json") || d.mime.contains("xml") ||
        ext in setOf("md", "txt", "csv", "json", "xml", "html", "htm", "yaml", "yml", "toml", "ini", "log",
            "py", "js", "ts", "tsx", "jsx", "kt", "kts", "java", "rs", "c", "h", "cpp", "hpp", "cs",
            "go", "rb", "php", "sh", "ps1", "bat", "sql", "css", "swift")
    if (!texty) return null
    // Invalid Base64 gives null rather than an exception.
    val t = runCatching { Base64.decode(d.base64, Base64.DEFAULT).toString(Charsets.UTF_8) }.getOrNull() ?: return null
    // The marker is added after the cut, so the result can exceed 100,000 characters.
    return if (t.length > 100_000) t.take(100_000) + "\n…(cut at 100,000 characters)" else t
}

/** The outbound text for a message, with any attached documents appended. */
fun withFiles(m: UiMsg): String {
    val files = m.details.filter { it.startsWith(FILE_TAG) }
    if (m.role != "user" || files.isEmpty()) return m.text
    // The entry "file:a.txt\nhi" becomes "\n\n[File a.txt]\nhi", and an entry without a newline
    // gets empty content.
    return m.text + files.joinToString("") { f ->
        val body = f.removePrefix(FILE_TAG)
        "\n\n[File ${body.substringBefore('\n')}]\n${body.substringAfter('\n', "")}"
    }
}
