package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.PopupMenu
import com.termux.terminal.TerminalSession

/**
 * Stand-in for the terminal library's TerminalView: draws the attached session's screen rows as
 * monospaced Canvas text with a block cursor, gives the session the columns and rows that fit, and
 * passes keys, soft-keyboard text, taps, pinches and a long press (Copy / Paste menu) on to the
 * session and the [TerminalViewClient].
 */
class TerminalView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var currentSession: TerminalSession? = null
        private set
    private var client: TerminalViewClient? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; color = Color.WHITE }
    private val cursorPaint = Paint().apply { color = Color.argb(160, 255, 255, 255) }
    private val cellWidth get() = paint.measureText("M").coerceAtLeast(1f)
    private val lineHeight get() = paint.fontSpacing.coerceAtLeast(1f)
    private var scale = 1f

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean { client?.onSingleTapUp(e); return true }
        // A long press the client doesn't take opens a Copy / Paste menu that copies the whole
        // transcript, unlike Termux's TerminalView, which starts text selection with handles
        // instead.
        override fun onLongPress(e: MotionEvent) { if (client?.onLongPress(e) != true) copyPasteMenu() }
    })
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { scale = client?.onScale(scale * d.scaleFactor) ?: 1f; return true }
        override fun onScaleEnd(d: ScaleGestureDetector) { scale = 1f }
    })

    fun setTerminalViewClient(client: TerminalViewClient) { this.client = client }

    fun setTextSize(px: Int) {
        paint.textSize = px.toFloat()
        fit()
        invalidate()
    }

    fun attachSession(session: TerminalSession) {
        currentSession = session
        fit()
        if (session.emulator != null) client?.onEmulatorSet()
        invalidate()
    }

    fun onScreenUpdated() = invalidate()

    /** Gives the session the cells that fit the view. */
    private fun fit() {
        if (width > 0 && height > 0)
            currentSession?.updateSize((width / cellWidth).toInt().coerceAtLeast(1), (height / lineHeight).toInt().coerceAtLeast(1))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = fit()

    /**
     * Draws only the screen rows, all in one white paint with no colours, styles or scrollback,
     * unlike Termux's TerminalView, whose renderer shows the emulator's colours and lets the
     * transcript scroll.
     */
    override fun onDraw(canvas: Canvas) {
        val e = currentSession?.emulator ?: return
        for (r in 0 until e.rows) canvas.drawText(e.rowText(r), 0f, r * lineHeight - paint.ascent(), paint)
        val x = minOf(e.cursorCol, e.columns - 1) * cellWidth
        val y = e.cursorRow * lineHeight
        canvas.drawRect(x, y, x + cellWidth, y + lineHeight, cursorPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        if (!pinch.isInProgress) gestures.onTouchEvent(event)
        return true
    }

    private fun copyPasteMenu() {
        val s = currentSession ?: return
        PopupMenu(context, this).apply {
            menu.add("Copy").setOnMenuItemClickListener { s.emulator?.let { e -> s.onCopyTextToClipboard(e.transcriptText) }; true }
            menu.add("Paste").setOnMenuItemClickListener { s.onPasteTextFromClipboard(); true }
        }.show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val s = currentSession ?: return super.onKeyDown(keyCode, event)
        if (client?.onKeyDown(keyCode, event, s) == true) return true
        // Each key in KEYS always sends the same sequence, ignoring modifiers and application
        // cursor mode, unlike Termux's TerminalView, which asks its key handler for a code that
        // follows the emulator's modes.
        val seq = if (keyCode == KeyEvent.KEYCODE_BACK && client?.shouldBackButtonBeMappedToEscape() == true) "\u001b" else KEYS[keyCode]
        if (seq != null) { send(s, seq); return true }
        val cp = event.getUnicodeChar(event.metaState)
        if (cp == 0) return super.onKeyDown(keyCode, event)
        type(cp, event.isCtrlPressed)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        client?.onKeyUp(keyCode, event) == true || super.onKeyUp(keyCode, event)

    /** A typed character, with the sticky Ctrl and Alt of the client applied. */
    private fun type(codePoint: Int, ctrlDown: Boolean) {
        val s = currentSession ?: return
        val ctrl = ctrlDown || client?.readControlKey() == true
        if (client?.onCodePoint(codePoint, ctrl, s) == true) return
        val cp = if (ctrl && codePoint in 0x40..0x7F) codePoint and 0x1F else if (ctrl && codePoint == ' '.code) 0 else codePoint
        send(s, (if (client?.readAltKey() == true) "\u001b" else "") + String(Character.toChars(cp)))
    }

    private fun send(s: TerminalSession, text: String) {
        val b = text.toByteArray()
        s.write(b, 0, b.size)
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                text.toString().codePoints().forEach { type(if (it == '\n'.code) '\r'.code else it, false) }
                return true
            }
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                currentSession?.let { s -> repeat(beforeLength.coerceAtLeast(1)) { send(s, "\u007f") } }
                return true
            }
        }
    }

    private companion object {
        val KEYS = mapOf(
            KeyEvent.KEYCODE_ESCAPE to "\u001b", KeyEvent.KEYCODE_TAB to "\t", KeyEvent.KEYCODE_ENTER to "\r",
            KeyEvent.KEYCODE_DEL to "\u007f", KeyEvent.KEYCODE_FORWARD_DEL to "\u001b[3~",
            KeyEvent.KEYCODE_DPAD_UP to "\u001b[A", KeyEvent.KEYCODE_DPAD_DOWN to "\u001b[B",
            KeyEvent.KEYCODE_DPAD_RIGHT to "\u001b[C", KeyEvent.KEYCODE_DPAD_LEFT to "\u001b[D",
            KeyEvent.KEYCODE_MOVE_HOME to "\u001b[H", KeyEvent.KEYCODE_MOVE_END to "\u001b[F",
            KeyEvent.KEYCODE_PAGE_UP to "\u001b[5~", KeyEvent.KEYCODE_PAGE_DOWN to "\u001b[6~",
        )
    }
}
