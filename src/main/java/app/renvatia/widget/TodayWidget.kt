/*
 * The Today home-screen widget (Glance). Until its day layout (WidgetLarge) is in the build it
 * draws the loading layout, the same one WidgetSnapshot.forget resets placed widgets to.
 * refreshPlayback redraws every placed instance after a playback change; weatherWord names a
 * WMO weather code for the weather row.
 */
package app.renvatia.widget

import android.content.Context
import android.widget.RemoteViews
import androidx.glance.GlanceId
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import app.renvatia.core.design.R

/** The Today widget. */
class TodayWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            AndroidRemoteViews(RemoteViews(context.packageName, R.layout.widget_loading))
        }
    }

    /** The condition word for a WMO code; empty when the code is missing or unknown. */
    fun weatherWord(ctx: Context, code: Int?): String = when (code) {
        0 -> ctx.getString(R.string.mobile_wxClear)
        1, 2 -> ctx.getString(R.string.mobile_wxPartly)
        3 -> ctx.getString(R.string.mobile_wxCloudy)
        45, 48 -> ctx.getString(R.string.mobile_wxFog)
        in 51..57 -> ctx.getString(R.string.mobile_wxDrizzle)
        in 61..67, in 71..77, in 80..86 -> ctx.getString(R.string.mobile_wxRain)
        in 95..99 -> ctx.getString(R.string.mobile_wxThunder)
        else -> ""
    }

    companion object {
        /** Redraws every placed Today widget, so its music pane shows the current playback. */
        suspend fun refreshPlayback(ctx: Context) {
            TodayWidget().updateAll(ctx)
        }
    }
}

/** The widget provider the launcher binds to. */
class TodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodayWidget()
}
