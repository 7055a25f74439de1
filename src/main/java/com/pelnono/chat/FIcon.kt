package com.pelnono.chat

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit

/** An icon-font glyph (a Material Symbols code point) drawn as text at [sizeSp]. */
@Composable
fun FIcon(glyph: String, contentDescription: String?, tint: Color = LocalContentColor.current, sizeSp: TextUnit) {
    Text(glyph, color = tint, fontSize = sizeSp,
        modifier = Modifier.semantics { if (contentDescription != null) this.contentDescription = contentDescription })
}

/** A button's label, in the chosen language. */
@Composable
fun FText(text: String) = Text(tr(text))
