/*
 * The Today widget, composed as the launcher's host would for a tablet cell, signed in
 * against the server replacement: the day's heading and weather, the recent songs, and a tap that
 * opens the app on the day.
 */
package app.renvatia.settings

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.alarm.Alarm
import app.renvatia.alarm.AlarmStore
import app.renvatia.music.Lib
import app.renvatia.widget.TodayWidget
import app.renvatia.net.RenvaTiaAuth
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayWidgetTest {
    @After
    fun end() = Jobs.signOut()

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theDayAndItsSongsShowAndItsTapsOpenTheirPlaces() {
        Lib.account()
        Lib.songs("Alpha" to "Rock")
        AlarmStore.list(ctx).forEach { AlarmStore.delete(ctx, it.id) }
        val alarm = AlarmStore.put(ctx, Alarm(0, 6, 30))
        val views = runBlocking { TodayWidget().compose(ctx, size = DpSize(640.dp, 320.dp)) }.apply(ctx, FrameLayout(ctx))
        val shown = texts(views)
        val today = LocalDate.now(ZoneId.of(RenvaTiaAuth.timeZoneId(ctx)))
        val heading = shown.singleOrNull { it.text.endsWith(" ${today.dayOfMonth}") && it.text.length > 3 }
        assertTrue(heading != null)
        assertTrue(shown.any { it.text.toString() == "Alpha" })
        assertTrue(shown.any { it.text.endsWith("°") })
        // The next alarm shows its ring time (within a day, the time alone).
        assertTrue(shown.any { it.text.toString() == "06:30" })
        AlarmStore.delete(ctx, alarm.id)
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // The widget's taps open the app on their places; the day's heading opens the day.
        val opened = all(views).filter { it.hasOnClickListeners() }.mapNotNull {
            it.performClick()
            shadowOf(ctx as Application).nextStartedActivity?.getStringExtra("destination")
        }
        assertTrue(opened.toString(), "calendar:day:$today" in opened && "home:weather" in opened && "gps" in opened)
    }
}
