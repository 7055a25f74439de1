/*
 * Date helpers for chat timestamps and day headings, all read in the device's default time zone
 * through Calendar and DateUtils, plus the Message record itself. stamp and dayLabel build
 * DateUtils flag sets step by step, and sameDay and startOfLocalDay compare or rebuild calendar
 * dates.
 */
package com.pelnono.chat

import android.content.Context
import java.util.Calendar
import java.util.TimeZone

fun stamp(ctx: Context, t: Long): String {
    val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = t }
    var flags = android.text.format.DateUtils.FORMAT_SHOW_TIME
    // Times from today show the time only; any other day adds an abbreviated month and date.
    if (!android.text.format.DateUtils.isToday(t)) flags = flags or android.text.format.DateUtils.FORMAT_ABBREV_MONTH or android.text.format.DateUtils.FORMAT_SHOW_DATE
    if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) flags = flags or android.text.format.DateUtils.FORMAT_SHOW_YEAR
    return android.text.format.DateUtils.formatDateTime(ctx, t, flags)
}

/** Day heading: abbreviated date, with the year when it isn't the current one. */
fun dayLabel(ctx: Context, t: Long): String {
    var flags = android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_ABBREV_MONTH
    // Compares the current year with the year of t, so a date from last year gets the year
    // appended.
    if (Calendar.getInstance().get(Calendar.YEAR) != Calendar.getInstance().also { it.timeInMillis = t }.get(Calendar.YEAR))
        flags = flags or android.text.format.DateUtils.FORMAT_SHOW_YEAR
    return android.text.format.DateUtils.formatDateTime(ctx, t, flags)
}

/**
 * Both the year and the day of the year must match, since day numbers repeat every year.
 */
fun sameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** UTC calendar parts → local midnight of that calendar date. */
fun startOfLocalDay(utcMidnight: Long): Long {
    // Reading the instant in UTC yields that date's parts, and clear() zeroes every other field,
    // including milliseconds, before the local date is rebuilt.
    val u = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMidnight }
    return Calendar.getInstance().apply {
        clear(); set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    }.timeInMillis
}

/**
 * time defaults to the creation instant in epoch milliseconds, and text, imageUri and model stay
 * mutable.
 */
class Message(val role: String, var text: String, var imageUri: String? = null, val time: Long = System.currentTimeMillis(),
              var model: String? = null,
              val persist: Boolean = true)
