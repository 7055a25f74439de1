package com.termux.terminal

/**
 * Stand-in for the terminal library's TerminalEmulator: the screen buffer of a [TerminalSession].
 * It reads UTF-8 text, CR, LF, backspace, tab and bell, and the cursor and erase escapes a shell or
 * line editor sends (CSI A B C D G d H f J K P @); colours, modes and titles are read and dropped.
 * Rows that scroll off the top are kept, up to transcriptRows, for [transcriptText].
 */
class TerminalEmulator(private val session: TerminalSession, columns: Int, rows: Int, private val transcriptRows: Int) {
    var columns = columns
        private set
    var rows = rows
        private set
    var cursorRow = 0
        private set
    /** May equal [columns]: the next character then wraps to the next row first. */
    var cursorCol = 0
        private set

    private var screen = Array(rows) { blank(columns) }
    private val transcript = ArrayDeque<String>()
    private var state = TEXT
    private val params = StringBuilder()
    private var codePoint = 0
    private var moreBytes = 0

    fun append(data: ByteArray, count: Int) {
        for (i in 0 until count) {
            val b = data[i].toInt() and 0xFF
            when {
                moreBytes > 0 && b and 0xC0 == 0x80 -> {
                    codePoint = codePoint shl 6 or (b and 0x3F)
                    if (--moreBytes == 0) take(codePoint)
                }
                b < 0x80 -> { moreBytes = 0; take(b) }
                b >= 0xF0 -> { codePoint = b and 0x07; moreBytes = 3 }
                b >= 0xE0 -> { codePoint = b and 0x0F; moreBytes = 2 }
                b >= 0xC0 -> { codePoint = b and 0x1F; moreBytes = 1 }
                else -> take(0xFFFD)
            }
        }
    }

    /** Pasted text is typed into the session, its line ends as Enter. */
    fun paste(text: String) {
        val b = text.replace("\r\n", "\r").replace('\n', '\r').toByteArray()
        session.write(b, 0, b.size)
    }

    fun resize(columns: Int, rows: Int) {
        // Rows above the cursor that no longer fit go to the transcript.
        val drop = (cursorRow - rows + 1).coerceAtLeast(0)
        for (r in 0 until drop) keep(rowText(r))
        val old = screen
        screen = Array(rows) { r -> blank(columns).also { n -> old.getOrNull(r + drop)?.let { it.copyInto(n, 0, 0, minOf(columns, it.size)) } } }
        cursorRow -= drop
        cursorCol = minOf(cursorCol, columns)
        this.columns = columns
        this.rows = rows
    }

    /** One screen row, without its trailing blanks. */
    fun rowText(row: Int): String = String(screen[row], 0, columns).trimEnd()

    /** The rows scrolled off and the screen, one line each, without the empty rows at the end. */
    val transcriptText: String get() = (transcript + (0 until rows).map(::rowText)).joinToString("\n").trimEnd()

    private fun take(c: Int) {
        when (state) {
            ESC -> state = when (c) { '['.code -> { params.setLength(0); CSI }; ']'.code -> OSC; else -> TEXT }
            CSI -> if (c in 0x40..0x7E) { state = TEXT; csi(c.toChar()) } else params.appendCodePoint(c)
            OSC -> if (c == 7) state = TEXT else if (c == 0x1B) state = ESC
            else -> when (c) {
                0x1B -> state = ESC
                '\r'.code -> cursorCol = 0
                '\n'.code, 0x0B, 0x0C -> lineFeed()
                '\b'.code -> cursorCol = (minOf(cursorCol, columns - 1) - 1).coerceAtLeast(0)
                '\t'.code -> cursorCol = minOf((cursorCol / 8 + 1) * 8, columns - 1)
                7 -> session.onBell()
                else -> if (c >= 0x20) {
                    if (cursorCol >= columns) { cursorCol = 0; lineFeed() }
                    screen[cursorRow][cursorCol++] = c
                }
            }
        }
    }

    private fun csi(f: Char) {
        if (params.startsWith("?") || params.startsWith(">")) return
        val p = params.split(';').map { it.toIntOrNull() ?: 0 }
        fun n(i: Int) = p.getOrElse(i) { 0 }.coerceAtLeast(1)
        val row = screen[cursorRow]
        val col = minOf(cursorCol, columns - 1)
        when (f) {
            'A' -> cursorRow = (cursorRow - n(0)).coerceAtLeast(0)
            'B' -> cursorRow = (cursorRow + n(0)).coerceAtMost(rows - 1)
            'C' -> cursorCol = (col + n(0)).coerceAtMost(columns - 1)
            'D' -> cursorCol = (col - n(0)).coerceAtLeast(0)
            'G' -> cursorCol = (n(0) - 1).coerceAtMost(columns - 1)
            'd' -> cursorRow = (n(0) - 1).coerceAtMost(rows - 1)
            'H', 'f' -> { cursorRow = (n(0) - 1).coerceAtMost(rows - 1); cursorCol = (n(1) - 1).coerceAtMost(columns - 1) }
            'J' -> for (r in 0 until rows) when {
                r == cursorRow && p[0] == 0 -> erase(r, cursorCol, columns)
                r == cursorRow && p[0] == 1 -> erase(r, 0, col + 1)
                r > cursorRow && p[0] == 1 || r < cursorRow && p[0] == 0 -> {}
                else -> erase(r, 0, columns)
            }
            'K' -> when (p[0]) {
                0 -> erase(cursorRow, cursorCol, columns)
                1 -> erase(cursorRow, 0, col + 1)
                else -> erase(cursorRow, 0, columns)
            }
            'P' -> { val k = minOf(n(0), columns - col); row.copyInto(row, col, col + k, columns); row.fill(BLANK, columns - k, columns) }
            '@' -> { val k = minOf(n(0), columns - col); row.copyInto(row, col + k, col, columns - k); row.fill(BLANK, col, col + k) }
        }
    }

    private fun erase(row: Int, from: Int, to: Int) = screen[row].fill(BLANK, minOf(from, columns), minOf(to, columns))

    private fun lineFeed() {
        if (cursorRow < rows - 1) { cursorRow++; return }
        keep(rowText(0))
        val old = screen
        screen = Array(rows) { if (it < rows - 1) old[it + 1] else blank(columns) }
    }

    private fun keep(text: String) {
        transcript.addLast(text)
        if (transcript.size > transcriptRows) transcript.removeFirst()
    }

    private companion object {
        const val TEXT = 0
        const val ESC = 1
        const val CSI = 2
        const val OSC = 3
        const val BLANK = ' '.code
        fun blank(columns: Int) = IntArray(columns) { BLANK }
    }
}
