/*
 * The stories that carry GPS as pins on a MapLibre map, fitted to them; tapping a pin hands it to
 * onPinClick. Where no map can start, the pins are listed instead, each row as tappable as its pin.
 */
package app.renvatia.map

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

@Composable
fun StoriesPinMap(
    pins: List<StoriesApi.StoryPin>,
    onPinClick: (StoriesApi.StoryPin) -> Unit,
    modifier: Modifier = Modifier,
) {
    val pinColor = C.blue
    val current = rememberUpdatedState(pins)
    val tap = rememberUpdatedState(onPinClick)
    // The pin count the camera was last fitted to (the pins arrive after the map opens).
    val fitted = remember { intArrayOf(0) }
    LibreMap(C.isDark(), modifier, fallback = { PinList(pins, onPinClick) }) { map, style ->
        val json = "{\"type\":\"FeatureCollection\",\"features\":[" + pins.joinToString(",") {
            String.format(Locale.US, "{\"type\":\"Feature\",\"properties\":{\"id\":\"%s\"}," +
                "\"geometry\":{\"type\":\"Point\",\"coordinates\":[%.6f,%.6f]}}", it.id, it.lng, it.lat)
        } + "]}"
        val source = style.getSourceAs<GeoJsonSource>("story-pins")
        if (source != null) source.setGeoJson(json) else {
            style.addSource(GeoJsonSource("story-pins", json))
            style.addLayer(CircleLayer("story-pins-dots", "story-pins").withProperties(
                PropertyFactory.circleColor(pinColor.toArgb()), PropertyFactory.circleRadius(7f),
                PropertyFactory.circleStrokeColor(AndroidColor.WHITE), PropertyFactory.circleStrokeWidth(2f),
            ))
            map.addOnMapClickListener { at ->
                val id = map.queryRenderedFeatures(map.projection.toScreenLocation(at), "story-pins-dots")
                    .firstOrNull()?.getStringProperty("id")
                val pin = current.value.firstOrNull { it.id == id }
                pin?.let(tap.value)
                pin != null
            }
        }
        if (pins.size != fitted[0]) {
            fitted[0] = pins.size
            when (pins.size) {
                0 -> {}
                1 -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(pins[0].lat, pins[0].lng), 13.0))
                else -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.Builder().includes(pins.map { LatLng(it.lat, it.lng) }).build(), 64))
            }
        }
    }
}

/** The pins as a list, for when the map's tiles cannot render. */
@Composable
private fun PinList(pins: List<StoriesApi.StoryPin>, onPinClick: (StoriesApi.StoryPin) -> Unit) {
    val c = C
    // The top padding keeps the list clear of the screen's own top bar.
    Column(Modifier.fillMaxSize().background(c.bg).padding(S.md).padding(top = 56.dp)) {
        Text(stringResource(R.string.map_stories), style = Txt.md, color = c.ink)
        Spacer(Modifier.height(S.xs))
        Text(stringResource(R.string.map_render_tiles_off), style = Txt.xs, color = c.textMuted)
        Spacer(Modifier.height(S.sm))
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by pin id, and LazyColumn rejects duplicate keys, so ids must be
            // unique within the list.
            items(pins, key = { it.id }) { p ->
                Row(Modifier.fillMaxWidth().clickable { onPinClick(p) }.padding(vertical = S.xs)) {
                    // A blank caption falls back to the pin id, so every row has a label.
                    Text("📍 " + (p.caption.takeIf { it.isNotBlank() } ?: p.id),
                        style = Txt.sm, color = c.ink)
                }
            }
        }
    }
}
