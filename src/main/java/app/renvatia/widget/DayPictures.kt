/*
 * Lays out every given thumbnail at a size scaled by k, then a count of pictures beyond the
 * thumbnails, then a fixed trailing gap.
 */
package app.renvatia.widget

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** Pictures: small inline thumbs + "+N" count for the rest. */
internal class DayPictures(
    private val thumbs: List<Bitmap>,
    private val pictures: Int,
    private val bold: TextStyle,
    private val k: Float,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // No cap is applied: all thumbs are drawn at 30dp times k, so k = 0.8 gives 24dp squares.
        thumbs.forEach { b ->
            Image(
                provider = BitmapImageProvider(b),
                contentDescription = null,
                modifier = GlanceModifier.size((30f * k).dp).cornerRadius(6.dp),
            )
            Spacer(GlanceModifier.width(3.dp))
        }
        // With 4 pictures and 1 thumb the text is "3+"; equal or fewer pictures draw nothing.
        if (pictures > thumbs.size)
            Text("${pictures - thumbs.size}+", style = bold)
        // The 10dp gap is emitted even when there are no thumbs.
        Spacer(GlanceModifier.width(10.dp))
    }
}
