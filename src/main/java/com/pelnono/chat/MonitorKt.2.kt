package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

private val Orange = Color(0xFFFF7A1A)

/** Rounded card with an icon and title header above its content. */
@Composable
private fun MonitorCard(
    icon: Int,
    title: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes last so the content sits inside the 1dp border rather than under it.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Appearance.card)
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description keeps screen readers from announcing the icon; the title
            // text beside it carries the meaning.
            Icon(painterResource(icon), null, Modifier.size(24.dp), tint = Orange)
            Spacer(Modifier.width(10.dp))
            // Single-line title; long titles are ellipsized.
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Content is laid out in this same Column, 10dp below the header.
        Spacer(Modifier.height(10.dp))
        content()
    }
}
