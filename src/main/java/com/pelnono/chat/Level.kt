/*
 * Each strength sets the computer bat's speed, ball prediction, aim wobble and serve speed.
 */
package com.pelnono.chat

/** The three computer-opponent strengths. */
enum class Level(val aiSpeed: Float, val aiReadsAhead: Boolean, val ballSpeed: Float, val aiWobble: Float) {
    EASY  (0.45f, false, 0.42f, 0.1f),
    MEDIUM(0.85f, false, 0.55f, 0.04f),
    HARD  (1.35f, true, 0.68f, 0f),
}
