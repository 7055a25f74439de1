/*
 * Loads drawables for painterResource and imageResource through LocalContext. Files ending in .xml
 * are rebuilt from compiled XML into text, with references and numeric enums resolved, and parsed
 * as vectors. Other files are decoded by Skia.
 */
@file:JvmName("StubAndroidPainterResourcesKt")

package androidx.compose.ui.res

import android.content.Context
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Image
import org.xml.sax.InputSource
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

/**
 * Stand-in for the Android-only painterResource(@DrawableRes id): reads the drawable through
 * LocalContext. A <vector> XML drawable becomes a VectorPainter (its compiled XML is turned back
 * into text and parsed by Compose desktop's loadXmlImageVector); a PNG/JPEG/WEBP is decoded by Skia.
 */
@Composable
fun painterResource(id: Int): Painter {
    val context = LocalContext.current
    val density = LocalDensity.current
    val file = remember(context, id) { resourceFile(context, id) }
    return if (file.endsWith(".xml")) {
        val vector = remember(context, id, density) { loadAndroidVector(context, id, density) }
        rememberVectorPainter(vector)
    } else {
        val bitmap = remember(context, id) { loadAndroidImage(context, id) }
        remember(bitmap) { BitmapPainter(bitmap) }
    }
}

/** Stand-in for the Android-only ImageBitmap.imageResource(@DrawableRes id). */
@Composable
fun ImageBitmap.Companion.imageResource(id: Int): ImageBitmap {
    val context = LocalContext.current
    return remember(context, id) { loadAndroidImage(context, id) }
}

private fun resourceFile(context: Context, id: Int): String {
    val value = TypedValue()
    context.resources.getValue(id, value, true)
    return value.string?.toString() ?: ""
}

fun loadAndroidImage(context: Context, id: Int): ImageBitmap {
    val bytes = context.resources.openRawResource(id).use { it.readBytes() }
    return Image.makeFromEncoded(bytes).toComposeImageBitmap()
}

@Suppress("DEPRECATION")
fun loadAndroidVector(context: Context, id: Int, density: Density): ImageVector =
    loadXmlImageVector(InputSource(StringReader(compiledXmlToText(context, id))), density)

/** Turns a compiled (aapt) XML resource back into text XML, resolving @color/@dimen references. */
fun compiledXmlToText(context: Context, id: Int): String {
    val res = context.resources
    val out = StringBuilder()
    res.getXml(id).use { p ->
        var first = true
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> {
                    out.append('<').append(p.name)
                    if (first) {
                        out.append(" xmlns:android=\"").append(ANDROID_NS).append('"')
                        out.append(" xmlns:aapt=\"http://schemas.android.com/aapt\"")
                        first = false
                    }
                    for (i in 0 until p.attributeCount) {
                        val ns = p.getAttributeNamespace(i)
                        val name = p.getAttributeName(i)
                        val prefix = if (ns == ANDROID_NS) "android:" else ""
                        val ref = p.getAttributeResourceValue(i, 0)
                        val raw = if (ref != 0) resolveReference(context, ref) else p.getAttributeValue(i)
                        val value = fixEnum(name, raw.replace(Regex("dip$"), "dp"))
                        out.append(' ').append(prefix).append(name).append("=\"")
                            .append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                            .append('"')
                    }
                    out.append('>')
                }
                XmlPullParser.END_TAG -> out.append("</").append(p.name).append('>')
            }
        }
    }
    return out.toString()
}

private fun resolveReference(context: Context, ref: Int): String {
    val res = context.resources
    return when (res.getResourceTypeName(ref)) {
        "color" -> "#%08X".format(context.getColor(ref))
        "dimen" -> "${res.getDimension(ref) / res.displayMetrics.density}dp"
        "string" -> res.getString(ref)
        "integer" -> res.getInteger(ref).toString()
        else -> TypedValue().also { res.getValue(ref, it, true) }.coerceToString().toString()
    }
}

// aapt stores these enum attributes as numbers; Compose's parser wants the names.
private fun fixEnum(name: String, value: String): String = when (name) {
    "fillType" -> when (value) { "0" -> "nonZero"; "1" -> "evenOdd"; else -> value }
    "strokeLineCap" -> when (value) { "0" -> "butt"; "1" -> "round"; "2" -> "square"; else -> value }
    "strokeLineJoin" -> when (value) { "0" -> "miter"; "1" -> "round"; "2" -> "bevel"; else -> value }
    else -> value
}
