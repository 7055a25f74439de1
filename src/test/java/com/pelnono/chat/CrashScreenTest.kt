/*
 * Follows a crash from the default uncaught-exception handler, present under EmberApp, to the
 * crash screen on the next start and back into MainActivity. The test calls the handler directly
 * and then clears it so nothing else handles the crash. It then builds MainActivity as the next
 * start and takes the CrashActivity intent that the start fired. Last, it reads the report and the
 * reopen button from the crash screen's view tree by position.
 */
package com.pelnono.chat

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EmberApp::class)
class CrashScreenTest {
    @Test
    fun aCrashReportShowsOnTheNextStartAndOpensEmberAgain() {
        val app = RuntimeEnvironment.getApplication()
        val logger = Thread.getDefaultUncaughtExceptionHandler()!!
        try { logger.uncaughtException(Thread.currentThread(), IllegalStateException("boom at start")) }
        finally { Thread.setDefaultUncaughtExceptionHandler(null) }
        Robolectric.buildActivity(MainActivity::class.java).create()  // the next start
        // MainActivity's start has already taken the report, so a second showLast finds nothing to
        // show.
        assertFalse(CrashActivity.showLast(app))                      // once per crash
        val shown = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(CrashActivity::class.java, shown).setup().get()
        val root = screen.findViewById<android.view.ViewGroup>(android.R.id.content)
        val page = root.getChildAt(0) as LinearLayout
        // Children are found by index: 2 is the reopen button, and 3 is a ScrollView wrapping the
        // report text, so reordering the layout breaks these casts.
        val report = ((page.getChildAt(3) as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(report, "boom at start" in report)
        (page.getChildAt(2) as Button).performClick()
        val reopened = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component?.className)
        // MainActivity is reopened in a cleared task and the crash screen finishes itself.
        assertTrue(reopened.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(screen.isFinishing)
    }
}
