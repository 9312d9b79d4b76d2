/*
 * Renders up to three small rounded thumbnails from decoded bitmaps, then a count of pictures
 * beyond the thumbnail list, taken from the snapshot's "pictures" value.
 */
package app.renvatia.widget

import android.content.Context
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
import app.renvatia.core.design.R
import org.json.JSONObject

/** Up to three thumbnails, then a "+N" count for the remaining pictures. */
internal class CompactThumbs(
    private val thumbs: List<Bitmap>,
    private val data: JSONObject,
    private val bold: TextStyle,
    private val ctx: Context,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Each thumbnail is 24dp with 4dp corners and carries the stories label as its content
        // description.
        thumbs.take(3).forEach { b ->
            Image(
                provider = BitmapImageProvider(b),
                contentDescription = ctx.getString(R.string.nav_stories),
                modifier = GlanceModifier.size(24.dp).cornerRadius(4.dp),
            )
            // A 3dp gap follows every thumbnail, including the last.
            Spacer(GlanceModifier.width(3.dp))
        }
        // A missing "pictures" key reads as 0, so no count is drawn; with 2 thumbs and 7 pictures
        // the text is "5+".
        if (data.optInt("pictures") > thumbs.size)
            Text(
                "${data.optInt("pictures") - thumbs.size}+",
                style = bold, maxLines = 1,
            )
    }
}
