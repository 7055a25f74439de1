package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.material3.Text

/**
 * Fixed results of download(), told apart by the caller from free-text failure reasons.
 */
const val DAMAGED = "damaged"
const val PAUSED = "paused"

private const val VERSION_URL = "https://updates.example/downloads/b-18ec9825eadfcd24/version.json"

/** The versionCode of the Ember on this phone. */
fun installedCode(ctx: Context): Long {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // versionCode is an int and deprecated from API 28; longVersionCode carries the full value.
    return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
}

/** The newest Ember on offer (its version.json), or null if the fetch fails —
 *  offline, never a crash. */
fun latest(): Update? = try {
    val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000; conn.readTimeout = 10_000
    // always ask for the freshest version, never a stale cached answer
    conn.setRequestProperty("Cache-Control", "no-cache")
    // Any non-2xx answer is treated like being offline.
    if (conn.responseCode !in 200..299) null
    else {
        val o = JSONObject(conn.inputStream.bufferedReader().readText())
        Update(
            o.getLong("versionCode"),
            o.getString("versionName"),
            o.getString("url").replace("Ember.apk", "Ember.apk"),
        )
    }
} catch (t: Throwable) {
    Log.w("EmberUpdates", "version check failed", t)
    null
}

/** The size of the download in bytes, or null if the server won't say — learnt
 *  from the download's own headers. */
fun sizeBytes(u: Update): Long? = try {
    val conn = URL(u.url).openConnection() as HttpURLConnection
    conn.requestMethod = "HEAD"; conn.connectTimeout = 10_000; conn.readTimeout = 10_000
    val n = conn.contentLengthLong; conn.disconnect()
    // contentLengthLong is -1 when the header is absent; zero is treated the same.
    if (n > 0) n else null
} catch (_: Throwable) { null }

/** The size of the download in MB (decimal), or null if the server won't say. */
fun sizeMb(u: Update): Double? = sizeBytes(u)?.let { it / 1_000_000.0 }

/** Fetch the update and hand it to the system installer; reports 0..1 progress
 *  and a plain-English note while a lost connection is being retried. A finished
 *  download left in the cache is checked and installed instead of fetched again.
 *  Returns null on success, otherwise the reason it failed. */
suspend fun download(
    ctx: Context,
    u: Update,
    onNote: (String) -> Unit = {},
    onProgress: (Float) -> Unit,
): String? = withContext(Dispatchers.IO) {
    try {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "Ember-${u.name}.apk")      // the finished download
        val part = File(dir, "Ember-${u.name}.apk.part") // the one in the making
        // downloads of other versions are thrown away
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith("Ember-") && !f.name.startsWith("Ember-${u.name}.apk")) f.delete()
        }
        // a finished download whose size differs from the server's is stale
        if (apk.exists() && sizeBytes(u)?.let { it != apk.length() } == true) apk.delete()
        // the finished download is checked for wholeness, not trusted
        if (apk.exists() && !readable(ctx, apk, u)) apk.delete()
        // The fresh-download path below runs only when no usable finished file survived the checks
        // above.
        if (apk.exists() && apk.length() > 0) {
            onProgress(1f)
            install(ctx, apk)
            return@withContext null
        }
        var stalls = 0   // failed attempts in a row that added no bytes
        while (true) {
            // Measured so a failed attempt can be told apart from one that added bytes.
            val before = if (part.exists()) part.length() else 0L
            val fail = try { fetchApk(part, u, onProgress) }
                       catch (e: Exception) {
                           // your own pause is a pause, not a failure
                           if (UpdatePage.pausing) return@withContext PAUSED
                           val now = if (part.exists()) part.length() else 0L
                           // A failed attempt that still added bytes resets the count, so a slow
                           // but moving connection never gives up.
                           if (now > before) stalls = 0 else stalls++
                           // past twenty attempts without progress, give up and say why
                           if (stalls > 20) return@withContext (e.message ?: "Couldn't download it.")
                           // Integer MB: 12_345_678 bytes shows as 12.
                           onNote(String.format(tr("Connection lost — carrying on from %s MB…"), now / 1_000_000))
                           Thread.sleep(3_000); continue   // the bytes already on disk are kept: fetch the rest
                       }
            // A non-null reason is an HTTP error answer, returned at once without retrying.
            if (fail != null) return@withContext fail
            // Any old finished file is cleared so it cannot block the rename.
            apk.delete()
            if (!part.renameTo(apk)) return@withContext "Couldn't save the download."
            // The tag only guards a resume; once the partial is whole it has no further use.
            File(part.path + ".tag").delete()
            if (!readable(ctx, apk, u)) {
                apk.delete()
                return@withContext DAMAGED
            }
            onNote(""); break
        }
        install(ctx, apk)
        null
    } catch (t: Throwable) {
        t.message ?: "Couldn't download it."
    }
}

private fun install(ctx: Context, apk: File) {
    // The authority must match the FileProvider declared for this package, or this throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
    // NEW_TASK is needed because ctx need not be an Activity; the read grant lets the installer
    // open the content URI.
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

/** The file is a whole Ember rather than a half-written one or a server's error
 *  page: it parses here on this phone, and it names the same app with the same
 *  versionCode the server promised. */
private fun readable(ctx: Context, apk: File, u: Update): Boolean = try {
    val pi = ctx.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return false
    val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    // Both must match; a parse that yields another package or code is rejected.
    pi.packageName == ctx.packageName && code == u.code
} catch (_: Throwable) { false }

/** Continue the download at `part`: from its last byte when the server allows,
 *  from the beginning otherwise. Returns null on success, a plain-sentence reason
 *  otherwise. The server's ETag (or Last-Modified) is kept next to the partial,
 *  so a resume never stitches bytes of one file onto the tail of another. */
@Throws(IOException::class)
private fun fetchApk(part: File, u: Update, onProgress: (Float) -> Unit): String? {
    // An empty partial counts as a fresh start, with no Range header.
    val resumed = part.exists() && part.length() > 0
    val have = if (resumed) part.length() else 0L
    val tagFile = File(part.path + ".tag")
    val seal = if (resumed && tagFile.exists()) tagFile.readText() else ""
    val conn = URL(u.url).openConnection() as HttpURLConnection
    conn.connectTimeout = 20_000; conn.readTimeout = 60_000
    if (resumed) {
        conn.setRequestProperty("Range", "bytes=$have-")
        // With If-Range the server sends the whole file (200) if its tag no longer matches the
        // saved one.
        if (seal.isNotEmpty()) conn.setRequestProperty("If-Range", seal)
    }
    val code = conn.responseCode
    // 416 on a ranged request means the partial already holds every byte; returning null lets the
    // caller rename it and readable() judge it.
    if (code == 416 && have > 0) return null  // already the whole apk: readable() takes it
    if (code !in 200..299) return String.format(tr("Couldn't download it (error %s)."), code)
    // 206 means the Range was honoured and the body is the tail. A plain 200 is the whole file, so
    // the partial is overwritten (append=false below) and counting restarts at zero.
    val again = code == 206
    val tag = conn.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
        ?: conn.getHeaderField("Last-Modified")?.takeIf { it.isNotBlank() } ?: ""
    // the file on the server changed since the partial was started: start over
    if (resumed && again && seal.isNotEmpty() && tag.isNotEmpty() && tag != seal) {
        part.delete()
        conn.disconnect()
        return fetchApk(part, u, onProgress)
    }
    // The tag is recorded only when the body starts at byte zero, so it always describes the file
    // the partial's first bytes came from.
    if (!again) runCatching { tagFile.writeText(tag) }
    // With 30 MB on disk and a 206 carrying 20 MB, total is 50 MB. An unknown length (-1) is
    // coerced to 0, and a total of 0 turns off progress and the short-read check.
    val total = (if (again) have else 0L) + conn.contentLengthLong.coerceAtLeast(0)
    val buf = ByteArray(256 * 1024); var got = if (again) have else 0L
    conn.inputStream.use { input ->
        FileOutputStream(part, again).use { out ->
            while (true) {
                // Pausing is raised as an exception; download() checks UpdatePage.pausing first
                // and returns PAUSED instead of retrying.
                if (UpdatePage.pausing) throw InterruptedIOException("paused")
                val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n); got += n
                if (total > 0) onProgress(got.toFloat() / total)
            }
            // A stream that ends early is thrown as an error so download() retries from the bytes
            // now on disk rather than treating it as finished.
            if (total > 0 && got < total) throw EOFException("cut short at $got of $total bytes")
        }
    }
    return null
}

/** The check / download / pause control at the foot of the Help page: an
 *  outlined button whose progress is drawn as an orange fill behind the edge. */
@Composable
fun UpdateEmberButton() {
    val ctx = LocalContext.current; val scope = UpdatePage.scope
    LaunchedEffect(Unit) {
        // a partial download left standing is offered again to be continued
        if (!UpdatePage.busy && UpdatePage.found == null) {
            // Only a leftover .part file prompts a check here; a finished apk does not.
            val unfinished = withContext(Dispatchers.IO) {
                File(ctx.cacheDir, "updates").listFiles()?.any { it.name.endsWith(".apk.part") } == true
            }
            if (!unfinished) return@LaunchedEffect
            val u = withContext(Dispatchers.IO) { latest() }
            // The stalled download is offered only if the server still has something newer than
            // what is installed.
            if (u != null && u.code > installedCode(ctx)) {
                UpdatePage.found = u
                UpdatePage.resumable = true
                UpdatePage.status = tr("Your update stalled, press to continue")
            }
        }
    }
    // versionName can be null; it shows as an empty string.
    val current = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull().orEmpty() }
    rememberUpdateAvailable()
    // Outside these states the fill animates back to empty.
    val visible = if (UpdatePage.busy || UpdatePage.fetched || (UpdatePage.found != null && UpdatePage.resumable)) UpdatePage.progress else 0f
    val fill by animateFloatAsState(
        targetValue = visible,
        animationSpec = tween(1200, easing = LinearEasing),
        label = "fill",
    )
    val orange = MaterialTheme.colorScheme.primary
    // while downloading, the percent and the size ride the same line as the status
    val shownStatus = if (UpdatePage.busy && UpdatePage.status.startsWith(tr("Downloading Ember"))) {
        val pct = (UpdatePage.progress * 100).toInt().coerceIn(0, 100)
        // Progress 0.25 of 40.0 MB shows " · 10.0 / 40.0 MB". Locale.US keeps the decimal point a
        // dot.
        val size = UpdatePage.sizeMb?.let { " · %.1f / %.1f MB".format(Locale.US, UpdatePage.progress * it, it) }.orEmpty()
        UpdatePage.status.removeSuffix("…") + " · $pct%$size"
    } else UpdatePage.status
    Column(Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = {
                val found = UpdatePage.found
                scope.launch { UpdatePage.runUpdate(found, ctx) }
            },
            modifier = Modifier.fillMaxWidth().drawBehind {
                if (fill <= 0f) return@drawBehind
                // paint the orange behind the edge, clipped to that same edge
                val h = min(size.height, ButtonDefaults.MinHeight.toPx())
                val top = (size.height - h) / 2f
                clipPath(
                    Path().apply {
                        // Radius h/2 gives fully rounded ends, so the fill never pokes past the
                        // curved border.
                        addRoundRect(RoundRect(0f, top, size.width, top + h, CornerRadius(h / 2f)))
                    },
                    ClipOp.Intersect,
                ) {
                    drawRect(orange, topLeft = Offset(0f, top),
                        size = Size(size.width * fill.coerceIn(0f, 1f), h))
                }
            },
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) { Text(
            if (UpdatePage.busy) tr("Pause")
            else if (UpdatePage.found != null) tr("Download update")
            else tr("Check for updates"),
        ) }
        Text(
            "${tr("Version")} $current",
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        )
        if (shownStatus.isNotEmpty()) Text(
            shownStatus,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        )
    }
}

/** The running update's note and progress bar, shown at the top of any page
 *  while an update is in progress. */
@Composable
fun UpdateOverlay() {
    // A null progress means no update is running, and nothing is drawn.
    val pct = Updater.progress ?: return
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            androidx.compose.material3.Text(
                tr(Updater.note),
                fontSize = 13.sp,
            )
            LinearProgressIndicator(
                progress = { pct },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            )
        }
    }
}

/** The update chip in the panel: an outlined label that starts the update
 *  and shows its progress. */
@Composable
fun PanelUpdateButton(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    val newer = rememberUpdateAvailable()
    val progress = Updater.progress
    val orange = MaterialTheme.colorScheme.primary
    val frost = MaterialTheme.colorScheme.surfaceVariant
    val chip = RoundedCornerShape(20.dp)
    Column(modifier = modifier) { Box(
        modifier = Modifier
            .clip(chip)
            .border(1.5.dp, orange, chip)
            .clickable { Updater.run(ctx, scope) },
        contentAlignment = Alignment.TopStart,
    ) {
        val label = when {
            // Zero progress still reads as checking; the percent shows only once bytes arrive.
            progress != null && progress > 0f -> String.format(tr("Updating %s"), "${(progress * 100).toInt()}%")
            progress != null -> tr("Checking…")
            newer -> tr("Update available")
            else -> tr("Update")
        }
        androidx.compose.material3.Text(
            label,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
    } }
}

/** Whether a newer Ember is on offer: checked when the panel opens, then again
 *  every minute. */
@Composable
fun rememberUpdateAvailable(): Boolean {
    val ctx = LocalContext.current
    // Keyed on Updater.opened, so the loop restarts when the panel is opened again.
    LaunchedEffect(Updater.opened) {
        while (true) {
            val u = withContext(Dispatchers.IO) { latest() }
            // A failed fetch keeps the last known answer.
            if (u != null) Updater.newer = u.code > installedCode(ctx)
            delay(60_000)
        }
    }
    return Updater.newer
}

/**
 * Mode 0 is MODE_PRIVATE.
 */
internal fun seen(ctx: Context): SharedPreferences = ctx.getSharedPreferences("updates", 0)

@Composable
fun UpdatePrompt() {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var offer by remember { mutableStateOf<Update?>(null) }
    LaunchedEffect(Updater.opened) {
        while (true) {
            val p = seen(ctx)
            val u = withContext(Dispatchers.IO) { latest() }
            if (u != null) Updater.newer = u.code > installedCode(ctx)
            // a version already got is not offered; "Not yet" rests the prompt for a day
            val hushed = u != null && (p.getLong("got", 0) == u.code || System.currentTimeMillis() < p.getLong("quiet", 0))
            if (u != null && u.code > installedCode(ctx)
                && !hushed && Updater.progress == null && offer == null) {
                offer = u
            }
            // The prompt rechecks every 15 minutes.
            delay(15 * 60_000)
        }
    }
    val u = offer ?: return
    AlertDialog(
        onDismissRequest = { offer = null },
        title = { Text(tr("Update Ember")) },
        text = { Text(String.format(tr("Ember %s is out. Would you like it now?"), u.name)) },
        confirmButton = {
            TextButton(onClick = { offer = null; Updater.run(ctx, scope) }) { Text(tr("Update")) }
        },
        dismissButton = {
            TextButton(onClick = { seen(ctx).edit().putLong("quiet", System.currentTimeMillis() + 86_400_000L).apply(); offer = null }) { Text(tr("Not yet")) }
        },
    )
}

/** Shown when a finished download didn't parse as a whole Ember. */
@Composable
fun DamagedDownload() {
    if (!UpdatePage.damaged) return
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { UpdatePage.damaged = false },
        title = null,
        text = { Text(tr("The download came out damaged. Take it again? (Your internet is fine.)")) },
        confirmButton = {
            TextButton(onClick = {
                UpdatePage.damaged = false
                UpdatePage.found = null; UpdatePage.status = ""
                Updater.run(ctx, scope)
            }) { Text(tr("Download again")) }
        },
        dismissButton = { TextButton(onClick = { UpdatePage.damaged = false }) { Text(tr("Cancel")) } },
    )
}
