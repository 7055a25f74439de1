/*
 * Builds a voice pack as a bzip2 tar in a temporary folder and serves it from a FileServer that
 * LoopbackHosts maps to github.com. It checks the download service's install, progress, cancel and
 * resume. Each test starts the server before any download. untilDone then spins the main looper
 * until the install is over. stop closes the server, uninstalls the voice and deletes the
 * temporary tree.
 */
package com.pelnono.chat

import android.os.Looper
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class KokoroVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Files.createTempDirectory("packs").toFile()
    /**
     * The pack sits under the root at the path the download request names, so the server answers
     * with this file.
     */
    private val pack = File(root, "k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-en-v0_19.tar.bz2")
    /**
     * Seeded random bytes give a model large enough for several progress steps, the same on every
     * run, and compared byte for byte after extraction.
     */
    private val model = Random(7).nextBytes(600_000)
    private lateinit var server: FileServer

    @Before fun pack() {
        pack.parentFile.mkdirs()
        TarArchiveOutputStream(BZip2CompressorOutputStream(pack.outputStream())).use { tar ->
            for ((name, bytes) in listOf("model.onnx" to model, "voices.bin" to ByteArray(64) { 1 },
                    "tokens.txt" to "a 1\n".toByteArray(), "espeak-ng-data/phontab" to ByteArray(8))) {
                // Every entry sits under one kokoro-en-v0_19 folder and states its size before its
                // bytes are written, as tar requires.
                tar.putArchiveEntry(TarArchiveEntry("kokoro-en-v0_19/$name").apply { size = bytes.size.toLong() })
                tar.write(bytes); tar.closeArchiveEntry()
            }
        }
    }

    @After fun stop() { server.close(); KokoroVoice.uninstall(app); root.deleteRecursively() }

    /**
     * pauseMs slows the server so progress and a cancel have time to be seen.
     */
    private fun serve(pauseMs: Long = 0) { server = FileServer(root, pauseMs); LoopbackHosts.map("github.com", server.port) }

    /** Runs the main looper until the download service has finished, noting each progress shown. */
    private fun untilDone(each: () -> Unit = {}) {
        val end = System.currentTimeMillis() + 20_000
        do { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); each() }
        // Keeps looping while the service runs or a label is still shown, but gives up after 20
        // seconds so a stuck install fails the asserts instead of hanging.
        while ((VoiceDownload.running() || VoiceInstall.label.isNotEmpty()) && System.currentTimeMillis() < end)
    }

    @Test fun theDownloadServiceInstallsThePackWithProgressAndItCanBeRemoved() {
        serve(pauseMs = 5)
        val changed = VoiceInstall.changed
        Robolectric.buildService(VoiceDownload::class.java).create().get().onStartCommand(null, 0, 1)
        val shown = mutableListOf<Float>()
        // Each distinct fraction is kept. The assert below wants at least three strictly between 0
        // and 1, in an order that never goes down. A finished install also bumps changed exactly
        // once.
        untilDone { if (VoiceInstall.fraction !in shown) shown += VoiceInstall.fraction }
        assertTrue(KokoroVoice.isInstalled(app))
        assertTrue(File(app.filesDir, "kokoro-en-v0_19/model.onnx").readBytes().contentEquals(model))
        assertEquals(changed + 1, VoiceInstall.changed)
        assertEquals("", VoiceInstall.error)
        assertTrue("progress moved: $shown", shown.count { it > 0f && it < 1f } >= 3 && shown == shown.sorted())

        KokoroVoice.uninstall(app)
        assertFalse(KokoroVoice.isInstalled(app))
        assertFalse(File(app.filesDir, "kokoro-en-v0_19").exists())
    }

    @Test fun aCancelledDownloadLeavesNothingBehind() {
        serve(pauseMs = 20)
        val changed = VoiceInstall.changed
        Robolectric.buildService(VoiceDownload::class.java).create().get().onStartCommand(null, 0, 1)
        // Cancels once the label shows the downloading text, matched by the translated prefix
        // before its %s.
        untilDone { if (VoiceInstall.label.startsWith(tr("Downloading… %s").substringBefore('%'))) KokoroVoice.cancelInstall() }
        assertFalse(KokoroVoice.isInstalled(app))
        // A cancel leaves changed where it was, and no kokoro file or folder, partial or unpacked,
        // remains in filesDir.
        assertEquals(changed, VoiceInstall.changed)
        assertEquals("", VoiceInstall.error)
        assertEquals(emptyList<String>(), app.filesDir.list()!!.filter { it.startsWith("kokoro") })
    }

    @Test fun aBrokenDownloadCarriesOnFromWhatItHas() {
        serve()
        val part = File(app.filesDir, "kokoro-en-v0_19.tar.bz2.part")
        // A .part file holding the first 300000 bytes makes install ask only for the rest: one
        // Range header of bytes=300000-. The part is gone once the pack is unpacked.
        part.writeBytes(pack.readBytes().copyOf(300_000))
        KokoroVoice.install(app) { _, _ -> }
        assertEquals(listOf("bytes=300000-"), server.ranges)
        assertTrue(File(app.filesDir, "kokoro-en-v0_19/model.onnx").readBytes().contentEquals(model))
        assertFalse(part.exists())
    }
}
