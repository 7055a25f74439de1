package com.pelnono.chat

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit

/** An icon-font glyph (a Material Symbols code point). The app ships no icon font, so the icon's
 *  word stands in for it, in the tint and near the size the glyph would have. */
@Composable
fun FIcon(glyph: String, contentDescription: String?, tint: Color = LocalContentColor.current, sizeSp: TextUnit) {
    Text(contentDescription?.let { tr(it) } ?: glyph, color = tint, fontSize = sizeSp * 0.6f,
        modifier = Modifier.semantics { if (contentDescription != null) this.contentDescription = contentDescription })
}

/** A button's label, in the chosen language. */
@Composable
fun FText(text: String) = Text(tr(text))
