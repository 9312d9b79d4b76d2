/*
 * Draws wind-direction arrows on a MapLibre map for the circle picked around the camera centre,
 * with a small tappable status card. Camera-idle and style-load listeners rebuild `locations`. A
 * fetch effect turns `locations` and the requested hour into `samples`, using the cache when it
 * can, and a render effect writes those samples into one GeoJSON source drawn by one symbol layer.
 * `styleVersion` and a 15-minute `refreshTick` restart those effects when the style reloads or the
 * clock moves on. Leaving the map empties the source.
 */
package app.renvatia.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.resolveThemeArt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Shared by `clearWind` and `renderWind`. The layer id is checked so the layer is added only once
 * per style.
 */
private const val WIND_SOURCE = "radar-wind"
private const val WIND_LAYER = "radar-wind-layer"

@Composable
fun RadarWindOverlay(
    map: MapLibreMap?,
    view: MapView?,
    enabled: Boolean,
    epochSeconds: Long?,
    modifier: Modifier = Modifier,
    circles: List<RadarWind.Circle> = emptyList(),
) {
    // Keyed by `map`, so a new map instance starts with no locations, no samples and no loading
    // flag.
    var locations by remember(map) { mutableStateOf<List<RadarWind.Location>>(emptyList()) }
    var samples by remember(map) { mutableStateOf<List<RadarWind.Sample>?>(null) }
    var loading by remember(map) { mutableStateOf(false) }
    var styleVersion by remember(map) { mutableIntStateOf(0) }
    var refreshTick by remember(map) { mutableIntStateOf(0) }
    // Not keyed by `map`, so whether the source lines are open survives a map change.
    var showSource by remember { mutableStateOf(false) }
    val artPrefix = C.style.artPrefix
    val context = LocalContext.current
    // When `resolveThemeArt` finds no drawable, this stays null and the render effect keeps the
    // arrows cleared.
    val arrowBitmap = remember(context, artPrefix) {
        val id = resolveThemeArt(
            context.resources,
            context.packageName,
            R.drawable.game_radar_wind_arrow,
            artPrefix,
        )
        id?.let { BitmapFactory.decodeResource(context.resources, it) }
    }

    // Runs its disposal only when `map` changes or the overlay leaves composition. It empties the
    // old map's source so no stale arrows stay behind.
    DisposableEffect(map) {
        onDispose { map?.style?.let(::clearWind) }
    }

    // Restarts whenever its keys change. Disposal removes the old listener pair before the new
    // pair is added, so each listener is attached once.
    DisposableEffect(map, view, enabled, circles) {
        fun refreshLocations() {
            locations =
                if (map == null || !enabled) emptyList() else {
                    // `target` can be null. `selectCircle` then receives a null centre.
                    val center = map.cameraPosition.target?.let {
                        RadarWind.Location(it.latitude, it.longitude)
                    }
                    RadarWind.selectCircle(circles, center)?.let { RadarWind.locations(it) }
                        ?: emptyList()
                }
        }
        val cameraListener = MapLibreMap.OnCameraIdleListener { refreshLocations() }
        // Bumping `styleVersion` reruns the render effect so the arrows are drawn into the newly
        // loaded style.
        val styleListener = MapView.OnDidFinishLoadingStyleListener {
            styleVersion++
            refreshLocations()
        }
        map?.addOnCameraIdleListener(cameraListener)
        view?.addOnDidFinishLoadingStyleListener(styleListener)
        // Fills `locations` right away instead of waiting for the first camera-idle event.
        refreshLocations()
        onDispose {
            map?.removeOnCameraIdleListener(cameraListener)
            view?.removeOnDidFinishLoadingStyleListener(styleListener)
        }
    }

    LaunchedEffect(enabled, map) {
        if (!enabled) return@LaunchedEffect
        while (true) {
            // 900_000 ms is 15 minutes. Each tick recomputes `requestedHour` and reruns the fetch
            // effect.
            delay(900_000L)
            refreshTick++
            if (!enabled) break
        }
    }

    // With a null `epochSeconds`, the hour follows the wall clock, and `refreshTick` moves it
    // forward over time.
    val requestedHour = remember(epochSeconds, refreshTick) {
        RadarWind.hourFor(epochSeconds ?: System.currentTimeMillis() / 1000)
    }

    LaunchedEffect(enabled, locations, requestedHour, refreshTick) {
        // Cleared first, so the card never pairs new locations with samples from an earlier hour.
        samples = null
        if (!enabled || locations.isEmpty()) {
            loading = false
            return@LaunchedEffect
        }
        val cached = RadarWind.cached(locations, requestedHour)
        if (cached != null) {
            samples = cached
            loading = false
            return@LaunchedEffect
        }
        // A key change during the delay below cancels this coroutine, so only the last change
        // reaches `fetch`.
        loading = true
        delay(100L) // coalesce rapid circle changes into one request
        // A null or empty result leaves the card on the unavailable text and the source cleared.
        samples = RadarWind.fetch(locations, requestedHour)
        loading = false
    }

    // One symbol layer and one source hold all arrows. Disabling empties
    // the source.
    LaunchedEffect(map, enabled, samples, styleVersion, arrowBitmap) {
        // With no style loaded, nothing is drawn. The style-load listener bumps `styleVersion`,
        // which retriggers this effect.
        val style = map?.style ?: return@LaunchedEffect
        val current = samples
        if (!enabled || current.isNullOrEmpty() || arrowBitmap == null) {
            clearWind(style)
        } else {
            renderWind(style, current, arrowBitmap)
        }
    }

    // Hidden when disabled or when no circle yielded locations, even while samples are missing.
    if (enabled && locations.isNotEmpty()) {
        Column(
            modifier = modifier
                .widthIn(max = 220.dp)
                .clip(Radii.sm)
                .background(C.surface.copy(alpha = 0.95f))
                .border(1.dp, C.border, Radii.sm)
                .clickable { showSource = !showSource }
                .padding(horizontal = S.sm, vertical = S.xs),
        ) {
            val first = samples?.firstOrNull()
            // `time` is in seconds, so it is multiplied to milliseconds. It is formatted in the
            // device's default locale and time zone.
            val hourLabel = first?.let {
                SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(Date(it.time * 1000L))
            }
            Text(
                when {
                    // Order matters: during a fetch `samples` is null, so `loading` must be
                    // checked before the empty case.
                    loading -> stringResource(R.string.gps_radarWind) +
                        " · " + stringResource(R.string.gps_radarLoading)
                    samples.isNullOrEmpty() -> stringResource(R.string.gps_radarWindUnavailable)
                    // When every sample is calm, `renderWind` filters them all out, so this text
                    // is the only sign of wind.
                    samples?.all { it.calm } == true ->
                        stringResource(R.string.gps_radarWindCalm) + " · " + hourLabel
                    else -> stringResource(R.string.gps_radarWind) + " · " + hourLabel
                },
                color = C.ink,
                style = Txt.xs,
            )
            if (showSource) {
                Text(
                    stringResource(R.string.gps_radarWindHint),
                    color = C.muted,
                    style = Txt.xs,
                )
                // Names the data service shown with the hint.
                Text("Open-Meteo", color = C.muted, style = Txt.xs)
            }
        }
    }
}

/**
 * `as?` yields null before the first render has added the source, so this does nothing then.
 */
private fun clearWind(style: Style) {
    (style.getSource(WIND_SOURCE) as? GeoJsonSource)
        ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
}

private fun renderWind(
    style: Style,
    samples: List<RadarWind.Sample>,
    arrowBitmap: Bitmap,
) {
    // Registered on every render under the id that `iconImage` refers to below.
    style.addImage("radar-wind-arrow", arrowBitmap)
    if (style.getSource(WIND_SOURCE) == null) style.addSource(GeoJsonSource(WIND_SOURCE))
    if (style.getLayer(WIND_LAYER) == null) {
        // Each arrow turns by its feature's `bearing`. Map rotation alignment keeps that angle
        // tied to the map's north. Overlap and ignore-placement let every arrow draw even when
        // they collide.
        val layer = SymbolLayer(WIND_LAYER, WIND_SOURCE).withProperties(
            PropertyFactory.iconImage("radar-wind-arrow"),
            PropertyFactory.iconSize(0.55f),
            PropertyFactory.iconRotate(Expression.get("bearing")),
            PropertyFactory.iconRotationAlignment("map"),
            PropertyFactory.iconPitchAlignment("viewport"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        )
        // Placed below the first of these layers that exists, so they stay on top of the arrows.
        // If none exists, the layer goes on top.
        listOf("faces-layer", "track-line-casing", "nearby-layer")
            .firstOrNull { style.getLayer(it) != null }
            ?.let { style.addLayerBelow(layer, it) }
            ?: style.addLayer(layer)
    }
    (style.getSource(WIND_SOURCE) as GeoJsonSource).setGeoJson(
        FeatureCollection.fromFeatures(samples.filterNot { it.calm }.map { sample ->
            Feature.fromGeometry(
                Point.fromLngLat(sample.location.lng, sample.location.lat),
            ).apply { addNumberProperty("bearing", sample.toDegrees) }
        }),
    )
}

/**
 * Decodes the wind arrow for the terminal or game art style.
 */
fun windArrowBitmap(ctx: Context, terminal: Boolean): Bitmap {
    // Picks the arrow only by the `terminal` flag, with no theme-art lookup, unlike the overlay.
    val id = if (terminal) {
        R.drawable.term_radar_wind_arrow
    } else {
        R.drawable.game_radar_wind_arrow
    }
    return BitmapFactory.decodeResource(ctx.resources, id)
}
