package com.pelnono.chat

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.Executors

/**
 * The natural voice's own process (`:voice`): Speaker talks to it over a Messenger.
 *  1 speak {seq, text, voice, speed} → 3 to replyTo (arg1 = seq, arg2 = 1 on error, data "error")
 *  2 stop
 *  4 render {seq, text, voice, path} → 5 to replyTo (arg1 = seq, arg2 = 1 on error)
 *  6 warm up: load the model now
 * Work runs one piece at a time off the main thread; a stop drops what is queued.
 */
class VoiceService : Service() {
    private val work = Executors.newSingleThreadExecutor()
    @Volatile private var stops = 0

    private val inbox = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val d = msg.data ?: Bundle()
            val to = msg.replyTo
            val seq = d.getInt("seq")
            val gen = stops
            when (msg.what) {
                1 -> work.execute {
                    val r = if (gen != stops) Result.success(Unit)
                        else runCatching { KokoroVoice.speak(applicationContext, d.getString("text").orEmpty(), d.getInt("voice"), d.getFloat("speed", 1f)) }
                    answer(to, 3, seq, r.exceptionOrNull())
                }
                2 -> { stops++; KokoroVoice.stop() }
                4 -> work.execute {
                    val r = runCatching {
                        if (!KokoroVoice.render(applicationContext, d.getString("text").orEmpty(), d.getInt("voice"), d.getString("path").orEmpty()))
                            throw Exception("couldn't write the audio")
                    }
                    answer(to, 5, seq, r.exceptionOrNull())
                }
                6 -> work.execute { runCatching { KokoroVoice.engine(applicationContext) } }
            }
        }
    })

    private fun answer(to: Messenger?, what: Int, seq: Int, e: Throwable?) {
        val m = Message.obtain(null, what, seq, if (e == null) 0 else 1)
        if (e != null) m.data = Bundle().apply { putString("error", e.message ?: e.javaClass.simpleName) }
        runCatching { to?.send(m) }
    }

    override fun onBind(intent: Intent?): IBinder = inbox.binder

    override fun onDestroy() { KokoroVoice.stop(); work.shutdownNow(); super.onDestroy() }
}
