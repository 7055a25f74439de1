package com.pelnono.chat

// The parts of a message, in order, each laid out by what it is:
// words, a code block, or a table.
sealed class Piece {
    class Words(val text: String) : Piece()
    class Code(val lang: String, val code: String) : Piece()
    /**
     * Each inner list holds one row's cells, in order.
     */
    class Table(val rows: List<List<String>>) : Piece()
}
