/*
 * Animates a marker along a replay plan's path on a MapLibre map, in a loop that runs until the
 * calling coroutine is cancelled. It first ensures a GeoJSON source and symbol layer exist, then
 * registers one sprite per mode plus a mirrored copy. On each frame it turns elapsed time into a
 * distance along the path, finds the segment holding that distance, and interpolates the point. It
 * then picks the sprite and rotation from that segment's direction and moves the camera with it.
 */
package app.renvatia.map

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos

/**
 * Replays [replay]'s GPS trace as a moving avatar marker, looping with a short
 * pause after each run. The sprite images are registered here each time the
 * replay starts. Cancelling the coroutine ends the replay.
 */
internal suspend fun runTrackReplay(
    replay: ReplayPlan?,
    replaySprites: Map<String, Bitmap>,
    mapRef: MutableState<MapLibreMap?>,
    styleReady: MutableState<Boolean>,
) {
    val map = mapRef.value ?: return
    val style = map.style ?: return
    if (!styleReady.value) return
    // The source and layer are added only when missing, so later runs on the same style reuse
    // them.
    if (style.getSource("replay-src") == null) {
        style.addSource(GeoJsonSource("replay-src"))
        style.addLayer(
            SymbolLayer("replay-layer", "replay-src").withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconSize(0.42f),
                // Anchor at the image bottom.
                PropertyFactory.iconAnchor("bottom"),
                // Viewport rotation (not map): the sprite rotates relative to
                // the screen.
                PropertyFactory.iconRotationAlignment("viewport"),
            )
        )
    }
    val src = style.getSource("replay-src") as? GeoJsonSource ?: return
    val layer = style.getLayer("replay-layer") as? SymbolLayer ?: return

    val rp = replay
    if (rp == null || replaySprites.isEmpty()) {
        // An empty collection hides any marker left by an earlier replay.
        src.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        return
    }
    // Register the sprites on the style now.
    replaySprites.forEach { (mode, bmp) ->
        style.addImage("replay-$mode", bmp)
        // Left-facing variant = same glyph mirrored, used for westward travel.
        style.addImage(
            "replay-$mode-l",
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { preScale(-1f, 1f) }, true)
        )
    }
    val total = rp.cum.last()
    var follow = true
    // A user gesture stops the camera from following until the next loop resets follow.
    val moveListener = MapLibreMap.OnCameraMoveStartedListener { reason ->
        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
            follow = false
        }
    }
    map.addOnCameraMoveStartedListener(moveListener)
    var startMillis = 0L
    var segHint = 0
    var lastImg = ""
    var lastBearing = Float.NaN
    var firstPosition = false
    try {
        while (true) {
            // Suspends until the next frame and yields its timestamp; a startMillis of 0 marks the
            // start of a new run.
            val now = withFrameMillis { it }
            if (startMillis == 0L) startMillis = now
            val t = (now - startMillis).toDouble() / rp.durationMs
            if (t >= 1.0) {
                // After a full run the marker stays at its final position for 1.2 s, then the run
                // restarts from the first segment.
                delay(1200L)
                follow = true // re-centre camera for the next loop
                startMillis = 0L
                segHint = 0
                continue
            }
            val d = t * total
            var i = segHint
            // The scan starts at the last segment found because d only grows within a run.
            // Example: cum [0,150,400], d 200 stops at i=1. The bound keeps i+1 a valid index.
            while (i < rp.path.size - 2 && rp.cum[i + 1] < d) i++
            segHint = i
            val a = rp.path[i]
            val b = rp.path[i + 1]
            // The floor keeps a zero-length segment from dividing by zero. With the example above,
            // u = (200-150)/250 = 0.2.
            val segLen = (rp.cum[i + 1] - rp.cum[i]).coerceAtLeast(1e-6)
            val u = ((d - rp.cum[i]) / segLen).coerceIn(0.0, 1.0)
            val lng = a[0] + (b[0] - a[0]) * u
            val lat = a[1] + (b[1] - a[1]) * u
            // Bearing from the actual displacement (cos-lat corrects
            // longitude compression). Westward travel (bearing past 180°)
            // uses the mirrored "-l" sprite.
            val dLng = (b[0] - a[0]) * cos(Math.toRadians(lat))
            val dLat = b[1] - a[1]
            val rawBrg = (Math.toDegrees(atan2(dLng, dLat)) + 360) % 360
            val flip = rawBrg > 180
            val mode = rp.modes[i]
            val iconName = "replay-$mode" + if (flip) "-l" else ""
            // Rotate relative to the sprite's facing axis: 90° for the
            // east-facing glyph, 270° for the mirrored one, clamped to ±50°.
            val rot = (rawBrg - if (flip) 270.0 else 90.0).coerceIn(-50.0, 50.0).toFloat()
            src.setGeoJson(Point.fromLngLat(lng, lat))
            if (iconName != lastImg) {
                layer.setProperties(PropertyFactory.iconImage(iconName))
                lastImg = iconName
            }
            // Changes of 2° or less are not sent to the layer, so small wobble doesn't cause a
            // property update every frame.
            if (lastBearing.isNaN() || abs(rot - lastBearing) > 2f) {
                layer.setProperties(PropertyFactory.iconRotate(rot))
                lastBearing = rot
            }
            // Only the first frame of this call sets zoom 13.5; later moves keep the user's zoom.
            if (!firstPosition) {
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 13.5)
                )
                firstPosition = true
            } else if (follow) {
                map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            }
        }
    } finally {
        // Runs on cancellation too, so the listener does not outlive the replay.
        map.removeOnCameraMoveStartedListener(moveListener)
    }
}
