package com.pelnono.chat

import androidx.compose.ui.graphics.vector.ImageVector

// A row in the plus sheet, shown with an icon resource or a vector.
class PlusRow(val label: String, val icon: Int? = null, val vector: ImageVector? = null, val onClick: () -> Unit)
