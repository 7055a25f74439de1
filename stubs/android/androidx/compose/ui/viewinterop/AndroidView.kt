@file:JvmName("StubAndroidViewKt")

package androidx.compose.ui.viewinterop

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.compose.ui.viewinterop.AndroidView: Compose desktop cannot host an Android
 * View, so the view made by [factory] is kept, laid out to the composable's size, [update]d on each
 * composition, and drawn into an Android Bitmap that is painted behind the box.
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    Box(
        modifier
            .onSizeChanged { size ->
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY),
                )
                view.layout(0, 0, size.width, size.height)
            }
            .drawBehind {
                if (view.width > 0 && view.height > 0) {
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(android.graphics.Canvas(bitmap))
                    drawIntoCanvas { it.drawImage(bitmap.asImageBitmap(), androidx.compose.ui.geometry.Offset.Zero, androidx.compose.ui.graphics.Paint()) }
                }
            },
    )
}
