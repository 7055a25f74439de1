package com.pelnono.chat

import java.net.HttpURLConnection
import javax.net.ssl.HostnameVerifier

// ── CONNECTION ─────────────────────────────────────────────────────────────────────────

/** The Codex CLI version this app targets. */
const val CODEX_VERSION = "0.163.0"

fun openResolving(url: String): HttpURLConnection {
  // Hosts the system resolver can resolve are opened directly; otherwise the
  // A record is looked up through Cloudflare's DNS-over-HTTPS and the
  // connection goes to that IP.
  val u = java.net.URL(url)
  // Any exception from the system resolver, not only an unknown host, sends the lookup to
  // DNS-over-HTTPS.
  val system = runCatching { java.net.InetAddress.getAllByName(u.host) }
  if (system.isSuccess) return u.openConnection() as HttpURLConnection
  // A missing Answer array, a failed query or no type-1 (A) record gives null, and the plain
  // connection is used; otherwise the first A record wins.
  val ip = runCatching {
    val q = java.net.URL(
      "https://1.1.1.1/dns-query?name=${u.host}&type=A")
    val c = q.openConnection() as HttpURLConnection
    c.setRequestProperty("accept", "application/dns-json")
    c.connectTimeout = 8000; c.readTimeout = 8000
    val answers = org.json.JSONObject(c.inputStream.bufferedReader().readText())
      .optJSONArray("Answer") ?: return@runCatching null
    (0 until answers.length()).map { answers.getJSONObject(it) }
      .firstOrNull { it.optInt("type") == 1 }
      ?.optString("data")
  }.getOrNull() ?: return u.openConnection() as HttpURLConnection
  // pin to the IP, keep SNI + hostname-verification on the REAL host
  val c = java.net.URL(
    "https", ip, if (u.port > 0) u.port else 443, u.file
  ).openConnection() as javax.net.ssl.HttpsURLConnection
  c.setRequestProperty("Host", u.host)
  c.sslSocketFactory = SniFactory(u.host)
  // The certificate is checked against the original host, not the IP the URL now names.
  c.hostnameVerifier = HostnameVerifier { _, s ->
    javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
      .verify(u.host, s) }
  return c
}
