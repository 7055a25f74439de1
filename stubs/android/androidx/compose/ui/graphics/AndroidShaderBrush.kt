@file:JvmName("StubAndroidShaderBrushKt")

package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Stand-in for Compose Android's ShaderBrush(android.graphics.Shader), which Compose desktop lacks
 * (its Shader is Skia's). An AGSL RuntimeShader cannot run on desktop Skia, so the brush paints nothing.
 */
fun ShaderBrush(shader: android.graphics.Shader): ShaderBrush = object : ShaderBrush() {
    override fun createShader(size: Size): Shader =
        LinearGradientShader(Offset.Zero, Offset(size.width, 0f), listOf(Color.Transparent, Color.Transparent))
}
