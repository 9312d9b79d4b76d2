/*
 * Builds two pieces of a settings screen: a tappable hub row that links to a sub-page, and the map
 * settings body. MapBody reads each setting once, from RoadRoute or the "gps_settings"
 * preferences, into remembered Compose state. Every user choice then updates that state and writes
 * the preference at once, so no separate save step is needed.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

import app.renvatia.core.design.R
import app.renvatia.map.RoadRoute
import app.renvatia.ui.kit.Segmented

/** A tappable sub-page hub row: leading glyph, title, optional trailing meta (value text / a
 *  colour ball), and a chevron. Every row but the [last] draws a divider below it. */
@Composable
private fun HubRow(icon: Int, title: String, subtitle: String? = null,
                   dotColor: Color? = null, last: Boolean = false, onClick: () -> Unit) {
    // The click target wraps both the row and its divider, so a tap anywhere in that area triggers
    // onClick.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.CenterVertically) {
            ThemeMark(icon, size = 30.dp)
            Text(title, Modifier.weight(1f), color = C.ink, maxLines = 1, style = Txt.body)
            // When both a colour and a subtitle are given, the ball is drawn before the subtitle
            // text.
            if (dotColor != null) Box(Modifier.size(14.dp).clip(CircleShape).background(dotColor))
            if (subtitle != null) Text(subtitle, color = C.muted, maxLines = 1, style = Txt.sm)
            Icon(Ink.chevronRight, null, Modifier.size(20.dp), tint = C.muted)
        }
        // The start inset adds the row padding (S.lg), the 30dp icon and the spacing (S.md). This
        // lines the divider up with the title text rather than with the icon.
        if (!last) Box(Modifier.padding(start = S.md + (S.lg + 30.dp)).fillMaxWidth().height(1.dp)
            .background(C.border))
    }
}

/** Map settings: the road-snap toggle, the map style and the live track interval, kept in the
 *  "gps_settings" preferences. */
@Composable
fun MapBody() {
    val ctx = LocalContext.current
    val sp = ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
    // remember reads these values only on first composition. Later recompositions keep the
    // in-memory state instead of re-reading storage.
    var road by remember { mutableStateOf(RoadRoute.enabled(ctx)) }
    // A null style stands for the "system" option, which is the first entry in previewOpts.
    var preview by remember { mutableStateOf(sp.getString("map_style", null)) }
    // Falls back to 20 seconds when no interval has been stored.
    var interval by remember { mutableStateOf(sp.getInt("live_interval", 20)) }
    Column(Modifier.padding(bottom = S.sm)) {
        // The toggle updates the local state for redraw and persists the choice through RoadRoute
        // in the same callback.
        ToggleRow(stringResource(R.string.mobile_gpRoadSnap), road, {
            road = it; RoadRoute.setEnabled(ctx, it)
        })
        Text(stringResource(R.string.mobile_gpRoadSnapNote), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.xs)
        Spacer(Modifier.height(S.sm))
        Text(stringResource(R.string.mobile_gpMapStyle), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.label)
        val previewOpts = listOf(
            null to stringResource(R.string.theme_system),
            "Streets" to stringResource(R.string.mobile_gpStreets),
            "Satellite" to stringResource(R.string.mobile_gpSatellite),
            "Dark" to stringResource(R.string.mobile_gpDark)
        )
        Box(Modifier.padding(horizontal = S.md), contentAlignment = Alignment.TopStart) {
            // Segmented works with display labels, so the stored key is mapped to its label for
            // the selection. The callback maps the label back to its key, which relies on the
            // labels being distinct.
            Segmented(previewOpts.map { it.second },
                previewOpts.first { it.first == preview }.second,
                { lab ->
                    preview = previewOpts.first { it.second == lab }.first
                    // Writing a null string here removes the "map_style" key, so a later getString
                    // returns null and "system" is selected.
                    sp.edit { putString("map_style", preview) }
                })
        }
        Spacer(Modifier.height(S.sm))
        Text(stringResource(R.string.mobile_gpLiveEvery), Modifier.padding(horizontal = S.md),
            color = C.muted, style = Txt.label)
        Box(Modifier.padding(horizontal = S.md), contentAlignment = Alignment.TopStart) {
            // The selection label is built from the number, for example 30 becomes "30s". The
            // callback strips the trailing 's' to store 30 as an Int.
            Segmented(listOf("20s", "30s", "60s"), "$interval" + "s", { s ->
                interval = s.trimEnd('s').toInt()
                sp.edit { putInt("live_interval", interval) }
            })
        }
        Spacer(Modifier.height(S.xs))
    }
}
