package com.termux.view

import android.view.KeyEvent
import android.view.MotionEvent
import com.termux.terminal.TerminalSession

/**
 * Stand-in for the terminal library's TerminalViewClient: what a [TerminalView] asks the app
 * (pinch scale, taps, key and code point hooks, the sticky modifier keys).
 */
interface TerminalViewClient {
    /** Gets the pinch scale gathered so far and gives back the scale to gather from. */
    fun onScale(scale: Float): Float
    fun onSingleTapUp(e: MotionEvent)
    fun shouldBackButtonBeMappedToEscape(): Boolean
    fun shouldEnforceCharBasedInput(): Boolean
    fun shouldUseCtrlSpaceWorkaround(): Boolean
    fun isTerminalViewSelected(): Boolean
    fun copyModeChanged(copyMode: Boolean)
    /** True when the app took the key itself. */
    fun onKeyDown(keyCode: Int, e: KeyEvent?, s: TerminalSession?): Boolean
    fun onKeyUp(keyCode: Int, e: KeyEvent?): Boolean
    /** True when the app took the long press itself. */
    fun onLongPress(event: MotionEvent): Boolean
    fun readControlKey(): Boolean
    fun readAltKey(): Boolean
    fun readShiftKey(): Boolean
    fun readFnKey(): Boolean
    /** True when the app typed the code point itself. */
    fun onCodePoint(codePoint: Int, ctrlDown: Boolean, s: TerminalSession?): Boolean
    fun onEmulatorSet()
    fun logError(tag: String?, message: String?)
    fun logWarn(tag: String?, message: String?)
    fun logInfo(tag: String?, message: String?)
    fun logDebug(tag: String?, message: String?)
    fun logVerbose(tag: String?, message: String?)
    fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)
    fun logStackTrace(tag: String?, e: Exception?)
}
