/*
 * serve lays the weights out under the root at the path after huggingface.co/ in the model's URL,
 * then maps that host to the server and lets models download off Wi-Fi. Only then does it create
 * the view model. Each test polls the view model's localProgress and localFraction maps on the
 * main looper.
 */
package com.pelnono.chat

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** On-device models: downloaded from the model host (a loopback file server) with progress,
 *  resumed and cancelled; running one needs the native library, which this device lacks. */
@RunWith(RobolectricTestRunner::class)
class LocalModelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val m = LocalLlm.byId("qwen3-0.6b")!!
    private val root = Files.createTempDirectory("models").toFile()
    private val weights = Random(3).nextBytes(3_000_000)
    /**
     * The unfinished download sits beside the final file under models/, with a .part suffix.
     */
    private val part = File(app.filesDir, "models/${m.file}.part")
    private lateinit var server: FileServer
    private lateinit var vm: ChatViewModel

    private fun serve(pauseMs: Long) {
        File(root, m.url.substringAfter("huggingface.co/")).apply { parentFile.mkdirs(); writeBytes(weights) }
        server = FileServer(root, pauseMs)
        LoopbackHosts.map("huggingface.co", server.port)
        ProviderSettings(app).wifiOnlyModels = false
        vm = ChatViewModel(app)
    }

    @After fun stop() { server.close(); root.deleteRecursively() }

    @Test fun aModelDownloadCarriesOnFromWhatItHasWithProgressButCannotRunHere() {
        serve(pauseMs = 5)
        // A third of the weights is already on disk. The first fraction seen is therefore above
        // 0.3, and the server sees a single Range request from byte 1000000.
        part.parentFile.mkdirs(); part.writeBytes(weights.copyOf(1_000_000))
        vm.installLocal(m)
        val shown = mutableListOf<Float>()
        untilOnMainLooper("the install") {
            vm.localFraction[m.id]?.let { if (it !in shown) shown += it }
            // The install is over once the model's id leaves localProgress.
            m.id !in vm.localProgress
        }
        assertEquals(listOf("bytes=1000000-"), server.ranges)
        assertTrue(File(app.filesDir, "models/${m.file}").readBytes().contentEquals(weights))
        assertTrue("progress moved: $shown", shown.size >= 2 && shown == shown.sorted() && shown.first() > 0.3f)
        assertEquals("", vm.localError)

        assertFalse(LocalLlm.available)
        // With the native library absent, LocalLlm.chat throws this message instead of running.
        val run = runCatching { LocalLlm.chat(app, m, listOf(ChatApi.Msg("user", "hi"))) {} }.exceptionOrNull()
        assertEquals("On-device models aren't supported on this device.", run?.message)
    }

    @Test fun aCancelledDownloadLeavesNothingBehind() {
        serve(pauseMs = 20)
        vm.installLocal(m)
        // Waits for real progress before cancelling, so the cancel hits a download in flight.
        untilOnMainLooper("some progress") { (vm.localFraction[m.id] ?: 0f) > 0f }
        vm.cancelLocal(m)
        untilOnMainLooper("the cancel") { m.id !in vm.localProgress }
        assertFalse(LocalLlm.isInstalled(app, m))
        assertFalse(part.exists())
        assertEquals("", vm.localError)
    }
}
