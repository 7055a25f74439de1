/*
 * Simulates a Pong rally in unit coordinates and keeps positions and scores in Compose state, so a
 * UI can redraw as they change. A caller calls serve to launch the ball, then calls step each
 * frame. Step steers the computer bat, moves the ball, bounces it off the side walls and bats, and
 * scores when the ball passes an end. Scoring sets serving, which pauses step until the next
 * serve, and reaching 7 sets winner until reset.
 */
package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.min

/** Pong pitch in normalized [0..1]² coordinates: your bat sits at v = 1, the opponent's
 *  at v = 0. */
class Pong {
    var bu by mutableFloatStateOf(0.5f); var bv by mutableFloatStateOf(0.5f)
    var du = 0f; var dv = 0f
    var you by mutableFloatStateOf(0.5f); var them by mutableFloatStateOf(0.5f)
    var youScore by mutableIntStateOf(0); var themScore by mutableIntStateOf(0)
    var serving by mutableStateOf(true); var winner by mutableStateOf<String?>(null)
    private var serveTowardYou = true
    private var wobble = 0f
    private val batHalf = 0.11f

    fun serve(level: Level) {
        bu = 0.5f; bv = 0.5f
        // Sideways speed is random in [-0.3, 0.3).
        du = (Math.random().toFloat() - 0.5f) * 0.6f
        dv = if (serveTowardYou) level.ballSpeed else -level.ballSpeed
        serving = false
    }

    fun reset() {
        youScore = 0; themScore = 0; winner = null
        you = 0.5f; them = 0.5f; bu = 0.5f; bv = 0.5f
        serving = true; serveTowardYou = true
    }

    /** One physics step. ru/rv = ball half-extents, pv = paddle half-depth. */
    fun step(dt: Float, ru: Float, rv: Float, pv: Float, vsPc: Boolean, level: Level) {
        if (serving || winner != null) return
        if (vsPc) {
            val target = when {
                dv >= 0f -> 0.5f                                         // ball going away: drift home
                level.aiReadsAhead -> predictArrival(ru)                 // predicts wall bounces
                else -> bu + wobble                                      // follows the ball with some wobble
            }
            val maxMove = level.aiSpeed * dt
            // Moves at most aiSpeed·dt toward the target and keeps the whole bat on the pitch.
            them = (them + (target - them).coerceIn(-maxMove, maxMove)).coerceIn(batHalf, 1f - batHalf)
        }
        bu += du * dt; bv += dv * dt
        if (bu < ru) { bu = ru; du = abs(du) }
        if (bu > 1f - ru) { bu = 1f - ru; du = -abs(du) }
        // your bat at v = 1, opponent's at v = 0
        if (dv > 0f && bv + rv >= 1f - pv && bv < 1f && abs(bu - you) <= ru + batHalf) {
            bv = 1f - pv - rv
            // Reverses direction; for example, a 0.55 serve comes back at 0.583.
            dv = -min(abs(dv) * 1.06f, 1.6f)           // speed up 6% per hit, capped at 1.6
            // The angle depends on where the ball met the bat: the centre gives du 0 and either
            // edge gives ±0.9.
            du = ((bu - you) / batHalf) * 0.9f
            // Works out to a random aim offset within ±aiWobble, for example ±0.04 on MEDIUM, used
            // only by the non-predicting opponent.
            wobble = ((Math.random().toFloat() - 0.5f) * 2f) * level.aiWobble / 0.1f * 0.1f
        } else if (dv < 0f && bv - rv <= pv && bv > 0f && abs(bu - them) <= ru + batHalf) {
            bv = pv + rv
            dv = min(abs(dv) * 1.06f, 1.6f)
            du = ((bu - them) / batHalf) * 0.9f
        }
        if (bv > 1f + rv) point(false)
        if (bv < -rv) point(true)
    }

    private fun predictArrival(ru: Float): Float {
        if (dv >= 0f) return 0.5f
        // Time for the ball to reach v = 0 at its current speed.
        val steps = bv / -dv
        var u = bu + du * steps
        // fold the line into the bouncing range
        val lo = ru; val hi = 1f - ru; val span = hi - lo
        // Mirrors the straight-line landing point off the walls; with lo 0.02 and span 0.96, u 1.1
        // folds to 0.86.
        u = ((u - lo) % (2f * span) + 2f * span) % (2f * span)
        u = if (u <= span) u else 2f * span - u
        return u + lo
    }

    private fun point(youWon: Boolean) {
        if (youWon) youScore++ else themScore++
        serveTowardYou = !youWon                       // next serve heads toward the loser
        if (youScore >= 7) winner = "you" else if (themScore >= 7) winner = "them"
        serving = true; bu = 0.5f; bv = 0.5f
    }
}
