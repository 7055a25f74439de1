/*
 * Deletes a conversation by passing its id and the application context to ChatSync.forget.
 */
package com.pelnono.chat

import android.app.Application

/** Delete a conversation. */
suspend fun deleteChat(ctx: Application, id: String) {
    ChatSync.forget(ctx, id)
}
