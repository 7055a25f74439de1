package com.termux.terminal

/**
 * Stand-in for the terminal library's TerminalSessionClient: what a [TerminalSession] tells the app
 * (screen changed, session finished, bell, copy and paste asked for by the view, the shell's pid).
 */
interface TerminalSessionClient {
    fun onTextChanged(changedSession: TerminalSession)
    fun onTitleChanged(changedSession: TerminalSession)
    fun onSessionFinished(finishedSession: TerminalSession)
    fun onCopyTextToClipboard(session: TerminalSession, text: String?)
    fun onPasteTextFromClipboard(session: TerminalSession?)
    fun onBell(session: TerminalSession)
    fun onColorsChanged(session: TerminalSession)
    fun onTerminalCursorStateChange(state: Boolean)
    fun setTerminalShellPid(session: TerminalSession, pid: Int)
    fun getTerminalCursorStyle(): Int?
    fun logError(tag: String?, message: String?)
    fun logWarn(tag: String?, message: String?)
    fun logInfo(tag: String?, message: String?)
    fun logDebug(tag: String?, message: String?)
    fun logVerbose(tag: String?, message: String?)
    fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)
    fun logStackTrace(tag: String?, e: Exception?)
}
