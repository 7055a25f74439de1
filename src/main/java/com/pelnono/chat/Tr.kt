package com.pelnono.chat

/** The app's wording in the chosen language; see [Words]. */
fun tr(text: String): String = Words.of(text)
