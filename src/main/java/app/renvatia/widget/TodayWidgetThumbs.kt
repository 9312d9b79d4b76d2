/*
 * Renders a row of picture thumbnails followed by a count of the pictures not shown. While a music
 * snapshot is present, it shows fewer thumbnails, or none on a narrow widget. `pictures` is the
 * full count, and `thumbs` is the bitmaps available to show. A fixed spacer always ends the row,
 * whatever was drawn.
 */
package app.renvatia.widget

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.ContentScale
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.player.WidgetPlayback

/** Picture thumbnails, fewer while music plays, followed by a count of the rest. */
private class TodayWidgetThumbs(
    private val music: WidgetPlayback.Snapshot?,
    private val thumbs: List<Bitmap>,
    private val size: DpSize,
    private val pictures: Int,
    private val bold: TextStyle,
    private val k: Float,
) {
    @Composable
    fun invoke(scope: RowScope) {
        scope.apply {
            // With no music, every bitmap in `thumbs` is shown. With music on a widget narrower
            // than 360dp, none are shown, and on a wider one only the first.
            val shown = when {
                music == null -> thumbs
                size.width < 360.dp -> emptyList() // narrow widget: no thumbnails next to the music
                else -> thumbs.take(1)
            }
            // Each thumbnail is 30dp times `k`, cropped to fill with 6dp corners. A 3dp gap
            // follows every one, including the last.
            for (t in shown) {
                Image(
                    provider = BitmapImageProvider(t),
                    contentDescription = null,
                    modifier = GlanceModifier.size(30.dp * k).cornerRadius(6.dp),
                    contentScale = ContentScale.Crop,
                )
                Spacer(GlanceModifier.width(3.dp))
            }
            // The count covers pictures not drawn, e.g. 7 pictures with 1 shown gives "6+".
            // Nothing is drawn when `pictures` is not above the shown count.
            if (pictures > shown.size) Text("${pictures - shown.size}+", style = bold)
            // This trailing 12dp gap is added even when no thumbnail or count was drawn.
            Spacer(GlanceModifier.width(12.dp))
        }
    }
}
