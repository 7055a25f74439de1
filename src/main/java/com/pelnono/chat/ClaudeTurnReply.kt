package com.pelnono.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A claude-code turn's reply. Replies not sent by the user have the "Choices:" line
 * stripped; the rest is laid out by [ReplyWithCode], each text part highlighted for the
 * search query and tappable to toggle the times.
 */
@Composable
internal fun ClaudeTurnReply(
    mine: Boolean, m: RemoteMsg, query: String, hasAtt: Boolean,
    showTimes: MutableState<Boolean>,
) {
    // Only replies from others have the "Choices:" line removed; the user's own text is shown as
    // sent.
    val raw = if (mine) m.text else CHOICES_LINE.replace(m.text, "")
    ReplyWithCode(raw) { seg ->
        val styled = highlighted(seg, query, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
        // A user's failed message is checked first, so it shows muted rather than in the error
        // colour; other failures use the error colour.
        val color = if (m.error && m.role == "user") MaterialTheme.colorScheme.onSurfaceVariant
            else if (!m.error) (if (mine) Appearance.bubbleInk else MaterialTheme.colorScheme.onSurface)
            else MaterialTheme.colorScheme.error
        // Only the user's own text beside attachments gets side and bottom padding; all other text
        // has none.
        val base = if (mine && hasAtt) Modifier.padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 2.dp) else Modifier
        // Each text part toggles the same shared times flag on tap.
        Text(
            styled,
            color = color, fontSize = 17.sp,
            modifier = base.tapForTime(remember(showTimes) { { showTimes.value = !showTimes.value } }),
        )
    }
}

/** The "Choices: …" line an agent ends a question with; the choices show as buttons instead. */
val CHOICES_LINE = Regex("""\n?^[ \t]*Choices:.*$""", RegexOption.MULTILINE)

/** A reply as it reads on screen, for quoting: without its "Choices:" line. */
fun String.cleanReply(): String = CHOICES_LINE.replace(this, "")

/** [text] with every case-insensitive match of [query] on a [color] background. */
fun highlighted(text: String, query: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    if (query.isBlank()) return@buildAnnotatedString
    var at = text.indexOf(query, ignoreCase = true)
    while (at >= 0) {
        addStyle(SpanStyle(background = color), at, at + query.length)
        at = text.indexOf(query, at + query.length, ignoreCase = true)
    }
}
