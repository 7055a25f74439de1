package com.pelnono.chat

import android.os.Handler
import android.os.Looper
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.awt.EventQueue
import java.awt.Toolkit
import java.lang.reflect.Proxy

/**
 * The desktop Compose test runs composition and effects on the AWT event thread
 * (SwingUtilities.invokeAndWait), not on Robolectric's main thread. This makes AWT take
 * Robolectric's main thread as its event thread, so Compose runs where Android code expects
 * to run: Looper.myLooper() is the main looper, Toast/Handler()/main-thread checks work, and
 * nothing blocks across the two threads. It uses the JDK-internal hook sun.awt.FwDispatcher
 * (present in JDK 17 and 25); surefire needs --add-exports java.desktop/sun.awt=ALL-UNNAMED.
 * AWT work posted with invokeLater (Compose desktop's postDelayed uses a Swing timer) now runs
 * when Robolectric's main looper is idled. The AWT event thread is kept alive while installed:
 * AWT hands events to the dispatcher from that thread, and if it shuts down (idle auto-shutdown)
 * before the looper runs them, AWT throws a NullPointerException.
 */
object AwtOnMainLooper {
    private val eventQueue get() = Toolkit.getDefaultToolkit().systemEventQueue

    fun install() {
        val looper = Looper.getMainLooper()
        val handler = Handler(looper)
        val fwDispatcher = Class.forName("sun.awt.FwDispatcher")
        val proxy = Proxy.newProxyInstance(AwtOnMainLooper::class.java.classLoader, arrayOf(fwDispatcher)) { self, method, args ->
            when (method.name) {
                "isDispatchThread" -> Thread.currentThread() === looper.thread
                "scheduleDispatch" -> { handler.post(args!![0] as Runnable); null }
                "createSecondaryLoop" -> throw UnsupportedOperationException("AWT secondary loop")
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args!![0]
                "toString" -> "AwtOnMainLooper"
                else -> null
            }
        }
        setFwDispatcher(fwDispatcher, proxy)
        autoShutdown("notifyToolkitThreadBusy")
    }

    /** Back to plain AWT (a later test may run in another Robolectric sandbox with another main thread). */
    fun uninstall() {
        setFwDispatcher(Class.forName("sun.awt.FwDispatcher"), null)
        autoShutdown("notifyToolkitThreadFree")
    }

    /** Runs [block] with AWT's event thread being Robolectric's main thread. */
    fun <T> using(block: () -> T): T {
        install()
        try { return block() } finally { uninstall() }
    }

    private fun setFwDispatcher(type: Class<*>, dispatcher: Any?) {
        val accessor = Class.forName("sun.awt.AWTAccessor").getMethod("getEventQueueAccessor").invoke(null)
        Class.forName("sun.awt.AWTAccessor\$EventQueueAccessor")
            .getMethod("setFwDispatcher", EventQueue::class.java, type)
            .invoke(accessor, eventQueue, dispatcher)
    }

    private fun autoShutdown(method: String) {
        Class.forName("sun.awt.AWTAutoShutdown").getMethod(method).invoke(null)
    }
}

/** Installs [AwtOnMainLooper] for each test; order it before the Compose rule. */
class AwtOnMainLooperRule : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() = AwtOnMainLooper.using { base.evaluate() }
    }
}
