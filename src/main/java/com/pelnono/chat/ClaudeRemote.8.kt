package com.pelnono.chat

import org.json.JSONArray
import org.json.JSONObject

fun setClaudeAccount(s: ProviderSettings, pc: String?, id: String, name: String?, choose: Boolean, pick: Boolean): ClaudeAccounts {
    val c = accountsPc(s, pc, "/ember/claude/accounts")
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20000
    c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    val body = org.json.JSONObject().put("id", id).put("choose", choose).put("pick", pick)
    // A null name leaves the key out rather than sending JSON null.
    if (name != null) body.put("name", name)
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return readAccounts(c)
}

private fun failed(c: java.net.HttpURLConnection): Exception {
    val err = c.errorStream?.bufferedReader()?.readText().orEmpty()
    // Expects {"error":{"message":...}}; any other or unparsable body falls back to the
    // status-based text.
    val msg = runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull()
    // A 404 without a JSON message means the desktop has no such route, so the user is told to
    // update it instead of seeing a bare code.
    return Exception(msg ?: if (c.responseCode == 404) "Update Ember Desktop on your PC to carry chats between accounts" else "Error ${c.responseCode}")
}

/// Lists the chats held by one Claude login on the PC.
fun fetchAccountChats(s: ProviderSettings, pc: String?, account: String): List<AccountChat> {
    // The account is URL-encoded so spaces or '&' cannot break the query.
    val c = accountsPc(s, pc, "/ember/claude/accounts/chats?account=${java.net.URLEncoder.encode(account, "UTF-8")}")
    c.connectTimeout = 20000
    c.readTimeout = 30000
    // Unlike the polling fetches, a refusal here throws with the desktop's message instead of
    // returning empty.
    if (c.responseCode !in 200..299) throw failed(c)
    val json = JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("chats") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        AccountChat(o.optString("title"), o.optString("id"), o.optLong("lastActivity"))
    }
}

/// Asks the PC to continue an old chat on the account it belongs to.
fun continueOnThisAccount(s: ProviderSettings, pc: String?, account: String, id: String) {
    val c = accountsPc(s, pc, "/ember/claude/accounts/continue")
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 20000
    c.readTimeout = 30000
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(JSONObject().put("account", account).put("id", id).toString().toByteArray()) }
    if (c.responseCode !in 200..299) throw failed(c)
}

/// Polls the desktop for the names of the pictures it has created;
/// empty when the desktop refuses or sends none.
fun fetchPcCreated(s: ProviderSettings): List<String> {
    val c = (java.net.URL("${s.desktopBase()}/ember/created").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 30000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val json = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("pictures") ?: return emptyList()
    // Entries with no name read as blank and are dropped.
    return (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }
}

/// Downloads one created file by name; null when the desktop refuses.
fun fetchPcCreatedFile(s: ProviderSettings, name: String): ByteArray? {
    val c = (java.net.URL("${s.desktopBase()}/ember/created/file?name=${java.net.URLEncoder.encode(name, "UTF-8")}").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 120000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return null
    // The whole file is held in memory, hence the longer read timeout.
    return c.inputStream.readBytes()
}

/// Commands the PC is waiting on a human for; the answer is a POST
/// the phone can make too.
fun fetchApprovals(s: ProviderSettings): List<Approval> {
    val c = (java.net.URL("${s.desktopBase()}/ember/approvals").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val json = org.json.JSONObject(c.inputStream.bufferedReader().readText())
    val arr = json.optJSONArray("waiting") ?: return emptyList()
    return (0 until arr.length()).map { val o = arr.getJSONObject(it); Approval(o.optString("id"), o.optString("what"), o.optString("detail")) }
}

fun answerApproval(s: ProviderSettings, id: String, allow: Boolean) {
    val c = (java.net.URL("${s.desktopBase()}/ember/approvals/answer").openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    c.outputStream.use { it.write(org.json.JSONObject().put("id", id).put("allow", allow).toString().toByteArray()) }
    // Reading the status is what makes the connection send the body and finish the exchange; the
    // code itself is dropped, so the caller never learns of a refusal.
    c.responseCode
}

/// Pictures the PC is waiting for the phone to make, each with its
/// prompt and any input images.
fun fetchWantedPictures(s: ProviderSettings): List<PictureJob> {
    val c = (java.net.URL("${s.desktopBase()}/ember/pictures/wanted").openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 20000
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    if (c.responseCode !in 200..299) return emptyList()
    val arr = JSONObject(c.inputStream.bufferedReader().readText()).optJSONArray("wanted") ?: return emptyList()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        val images = o.optJSONArray("images")
        PictureJob(o.optString("id"), o.optString("prompt"), images?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList())
    }
}

/// Phone → PC. Sends either the picture or the reason there is none
/// ("no picture" when no error was given), never both.
fun sendPictureBack(s: ProviderSettings, id: String, image: String?, error: String?) {
    val c = (java.net.URL("${s.desktopBase()}/ember/pictures/done").openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true
        connectTimeout = 20000; readTimeout = 60000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Authorization", "Bearer ${s.desktopKey()}")
        emberDevice(s)
    }
    val body = org.json.JSONObject().put("id", id)
    // An image wins when both are given; with neither, the error is "no picture".
    if (image != null) body.put("image", image) else body.put("error", error ?: "no picture")
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    // Reading the status completes the POST; as with approvals, the result is not checked.
    c.responseCode
}

/// Per-message folder under remote-files for the files a chat sent,
/// with the message id made safe for a file name.
private fun sentFilesDir(ctx: android.content.Context, msgId: String): java.io.File =
    java.io.File(java.io.File(ctx.filesDir, "remote-files"), msgId.replace(Regex("[^A-Za-z0-9_-]"), "_"))

fun fileRefs(files: List<PickedDoc>): List<String> = files.map {
    // Each ref is "mime|name" with any folder part dropped, e.g. "image/png" and "pics/cat.png"
    // give "image/png|cat.png".
    it.mime + "|" + it.name.substringAfterLast('/')
}
