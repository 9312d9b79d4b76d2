/*
 * Renders a stories row from pre-selected bitmaps: each thumbnail, then a remainder count or, with
 * no pictures, a muted stories label, and finally an unread dot when unread is positive. Thumbnail
 * size comes from a shared mutable float holder read while the row composes.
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
import androidx.glance.unit.ColorProvider
import app.renvatia.core.design.R
import app.renvatia.ui.Txt
import kotlin.jvm.internal.Ref

/** Stories row: thumbnails, a "+N" count or a label when empty, and the unread dot. */
internal class StoriesMusicRow(
    private val shown: List<Bitmap>,
    private val pictures: Int,
    private val bold: TextStyle,
    private val ctx: Context,
    private val muted: ColorProvider,
    private val k: Float,
    private val unread: Int,
    private val thumb: Ref.FloatRef,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // thumb.element is read at composition, so whatever the holder holds then sizes every
        // thumbnail.
        shown.forEach { b ->
            Image(
                provider = BitmapImageProvider(b),
                contentDescription = ctx.getString(R.string.nav_stories),
                modifier = GlanceModifier.size(thumb.element.dp).cornerRadius(6.dp),
            )
            Spacer(GlanceModifier.width(3.dp))
        }
        // With 5 pictures and 2 shown the text is "3+"; the label below appears only at exactly
        // zero, so a negative count draws neither.
        if (pictures > shown.size) Text("${pictures - shown.size}+", style = bold, maxLines = 1)
        if (pictures == 0) Text(ctx.getString(R.string.nav_stories), style = TextStyle(
            color = muted, fontSize = Txt.xs.fontSize.scaled(k),
        ), maxLines = 1)
        if (unread > 0) {
            Spacer(GlanceModifier.width(6.dp))
            // The dot gets the unread count, k and an open action built with "chat", after a 6dp
            // gap.
            UnreadDot(ctx, unread, k, WidgetStoriesMusicOpen(ctx, "chat"))
        }
    }
}
