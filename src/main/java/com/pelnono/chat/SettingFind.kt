package com.pelnono.chat

/** One feature's answer to "where do I change this?" */
internal class SettingFind(
    val title: String,
    val where: List<String>,
    val page: String,
    val icon: Int,
    val words: String = "",    // extra search hints
)
