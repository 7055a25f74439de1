package com.pelnono.chat

import android.content.Context

/** The slots this phone holds on its PCs, kept in the "pcs" store as PC → when last used.
 *  A slot unused for half an hour has gone stale and is given up. */
object Pcs {
    class Slot(val pc: String, val usedAt: Long)

    class Held(private val ctx: Context) {
        fun all(): List<Slot> = ctx.getSharedPreferences("pcs", Context.MODE_PRIVATE).all
            .map { (pc, at) -> Slot(pc, at as? Long ?: 0L) }
    }

    fun of(ctx: Context) = Held(ctx)

    fun slotStale(x: Slot): Boolean = System.currentTimeMillis() - x.usedAt > 30 * 60_000L

    fun releaseSlot(ctx: Context, x: Slot) {
        ctx.getSharedPreferences("pcs", Context.MODE_PRIVATE).edit().remove(x.pc).apply()
    }
}
