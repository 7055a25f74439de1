/*
 * Composables here show the shared CopyPile state and act on it, plus one helper that shares text
 * through the system chooser. CopyPileChip reads CopyPile.count and offers a clear button. It also
 * asks CopyPile to recheck each time the screen's lifecycle resumes. CopyMenuItem and CopyAction
 * pass a key and text to CopyPile.tap, and use CopyPile.has(key) to choose between the plain and
 * the accent "Copied" look. shareText stands apart and touches no pile state.
 */
package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Copy affordances that drive the copy pile. [CopyAction] is an icon
 * button; [CopyMenuItem] is a dropdown menu item. Both render a text
 * that is already in the pile as an accent "Copied" state.
 */

@Composable
fun CopyPileChip() {
    // Recheck the pile whenever the lifecycle owner resumes.
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keying on owner swaps the observer when the lifecycle owner changes, and onDispose detaches
    // it so a disposed chip stops triggering rechecks.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) CopyPile.recheck(ctx)
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // For example, n = 1 returns before anything is drawn, while n = 3 draws the pill with 3
    // passed to the format's %d.
    val n = CopyPile.count
    // The chip only shows once at least two items are piled up.
    if (n < 2) return
    val accent = MaterialTheme.colorScheme.primary
    // Modifier order matters: the outer paddings are a margin outside the tint, and the last
    // padding insets the content inside it. RoundedCornerShape(50) is 50 percent, which gives
    // pill-shaped ends.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(top = 6.dp)
            .background(accent.copy(alpha = 0.18f), RoundedCornerShape(50))
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            String.format(tr("%d copied"), n),
            color = accent,
            fontSize = 13.sp,
        )
        // remember(ctx) keeps one click lambda across recompositions and rebuilds it only when the
        // context changes.
        IconButton(
            onClick = remember(ctx) { { CopyPile.clear(ctx) } },
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = tr("Clear"),
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
        }
    }
}

@Composable
fun CopyMenuItem(key: String, text: String, onPicked: () -> Unit) {
    val ctx = LocalContext.current
    // This value picks both the label and its colour, so a key already in the pile reads "Copied"
    // in the primary colour.
    val inPile = CopyPile.has(key)
    DropdownMenuItem(
        text = {
            Text(
                tr(if (inPile) "Copied" else "Copy"),
                color = if (inPile) MaterialTheme.colorScheme.primary else Color.Unspecified,
            )
        },
        onClick = remember(onPicked, ctx, key, text) {
            {
                // onPicked runs first and runs whatever tap returns, so the menu's own handling
                // happens even when tap returns false.
                onPicked()
                // Android 13+ shows its own clipboard confirmation.
                if (CopyPile.tap(ctx, key, text) && Build.VERSION.SDK_INT < 33) {
                    // For example, on API 32 a tap returning true shows this toast, but on API 33
                    // nothing extra is shown.
                    Toast.makeText(ctx, tr("Copied"), Toast.LENGTH_SHORT).show()
                }
            }
        },
    )
}

@Composable
fun CopyAction(key: String, text: String) {
    val ctx = LocalContext.current
    val inPile = CopyPile.has(key)
    IconButton(
        onClick = remember(ctx, key, text) {
            {
                // This uses the same rule as the menu item: the toast appears only when tap
                // returns true and the SDK is below 33.
                if (CopyPile.tap(ctx, key, text) && Build.VERSION.SDK_INT < 33) {
                    Toast.makeText(ctx, tr("Copied"), Toast.LENGTH_SHORT).show()
                }
            }
        },
        modifier = Modifier.size(36.dp),
    ) {
        if (inPile) {
            Icon(
                Icons.Default.Check,
                contentDescription = tr("Copied"),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_copy),
                contentDescription = tr("Copy"),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

fun shareText(ctx: Context, text: String) {
    // Empty or whitespace-only text returns without opening the chooser.
    if (text.isBlank()) return
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    // A missing share target is ignored.
    runCatching {
        // The chooser has no title. FLAG_ACTIVITY_NEW_TASK lets the start succeed when ctx is not
        // an Activity context.
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
