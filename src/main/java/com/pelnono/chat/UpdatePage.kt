/*
 * Holds the update screen's shared values as Compose snapshot state, so any UI that reads them
 * recomposes when they change, along with a scope for launching update work.
 */
package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object UpdatePage {
    var fetched by mutableStateOf(false)
    var status by mutableStateOf("")
    var progress by mutableStateOf(0f)
    var busy by mutableStateOf(false)
    var found by mutableStateOf<Update?>(null)
    var resumable by mutableStateOf(false)
    var damaged by mutableStateOf(false)
    /**
     * A plain field rather than snapshot state, so changing it alone does not trigger
     * recomposition.
     */
    var sizeMb: Double? = null
    val scope = MainScope()  // app-lifetime
    // Set when the user deliberately pauses a download.
    @Volatile var pausing = false
}
