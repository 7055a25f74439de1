package com.pelnono.chat

import android.net.Uri
import androidx.compose.runtime.MutableState

/* Open the full image screen for one picture. */
internal class ViewImageAction(
    private val uri: Uri,
    private val viewing: MutableState<Uri?>,
) : () -> Unit {
    /**
     * A non-null value opens the full image screen; DeleteAction sets it back to null after a
     * successful delete.
     */
    override fun invoke() { viewing.value = uri }
}
