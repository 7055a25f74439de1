package com.pelnono.chat

import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** What went wrong, in words for the user rather than an exception's. */
fun Throwable.plainly(): String = when (this) {
    is UnknownHostException -> if (Net.online) "Couldn't find that server." else "You're offline."
    is SocketTimeoutException -> "It took too long to answer."
    is ConnectException -> "Couldn't connect."
    is FileNotFoundException -> "Not found there."
    else -> message?.takeIf { it.isNotBlank() } ?: "Something went wrong."
}

@JvmName("plainlyOf")
fun plainly(e: Throwable): String = e.plainly()

/** "tablet" on a large screen, else "phone". */
fun thisKind(): String =
    if (EmberApp.context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
