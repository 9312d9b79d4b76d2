/*
 * Turns GPS points into road-following lines for the map. Points are split into legs, and each leg
 * is routed through the Directions service in overlapping slices. If a routed slice runs much
 * longer than the track it replaces, the raw track is kept instead. Routed legs that ended
 * recently are held in memory. Older ones are encoded into the roads table, so later calls read
 * them back and make no network request.
 */
package app.renvatia.map

import android.content.Context

import app.renvatia.data.RoadLeg
import app.renvatia.data.UploadDatabase
import app.renvatia.net.GpsApi

import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Snap a trip's track to the road network so a drive doesn't draw a straight line
 * cutting across buildings between sparse fixes.
 *
 * Each activity leg is routed through Mapbox Directions in overlapping slices, and
 * the result is cached against the leg key once the leg is no longer recent.
 *
 * Per leg, by what you did in it:
 *   walking / running            -> walking profile
 *   in_vehicle / unknown         -> driving profile
 *   on_bicycle                   -> cycling profile
 *   anything else                -> not routed
 */
object RoadRoute {

  /** Whether road snapping is on. */
  fun enabled(ctx: Context): Boolean =
    ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
      .getBoolean("road_snap", true)

  /**
   * Writes the same preference that `enabled` reads, so turning it off makes `forPoints` return an
   * empty list.
   */
  fun setEnabled(ctx: Context, on: Boolean) =
    ctx.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)
      .edit().putBoolean("road_snap", on).apply()

  /** Routes the points of all given trips together as one track. */
  suspend fun forTrips(ctx: Context, token: String, trips: List<GpsTripCalc.Trip>): List<RoadLine> {
    // The trips' points are joined in list order, so leg splitting can treat the end of one trip
    // and the start of the next as a single track.
    val all = ArrayList<GpsApi.Point>()
    for (t in trips) all.addAll(t.points)
    return forPoints(ctx, token, all)
  }

  suspend fun forPoints(ctx: Context, token: String, points: List<GpsApi.Point>): List<RoadLine> =
    withContext(Dispatchers.IO) {
      // Fewer than two points can't form a line. The configured token is checked here, not the
      // `token` argument.
      if (!enabled(ctx) || MapboxConfig.TOKEN.isBlank() || points.size < 2) return@withContext emptyList()
      val dao = UploadDatabase.get(ctx).roads()
      // Lookup order per leg: memory first, then the table, then the network.
      val legs = TrackLegs.of(points).legs

      // The d1 prefix versions the cache keys.
      val dulled = ArrayList<RoadLine>()
      for (leg in legs) {
        val cacheKey = "d1:${leg.key}"
        // 1) Growing -> the line kept in memory, verbatim.
        val grown = growing[cacheKey]
        if (grown != null) { dulled.add(grown); continue }
        // 2) Settled -> the cache.
        val row = dao.get(cacheKey)
        if (row != null) {
          // A stored row with fewer than two valid points decodes to null, and its leg is dropped
          // from the result.
          decode(row.coords)?.let { dulled.add(RoadLine(leg.key, leg.color, it)) }
          continue
        }
        // 3) First meeting: route it, then keep it in memory if recent, otherwise cache it.
        val (pts, failed) = routeLeg(leg) ?: continue
        val fresh = RoadLine(leg.key, leg.color, pts)
        // Recency is judged by the leg's last point, so a leg ending 29 minutes ago stays in
        // memory and is routed again only if memory is lost. A leg with a failed request is kept
        // nowhere, so a later call routes it again.
        if (!failed && isRecent(leg.points.last().at)) growing[cacheKey] = fresh
        else if (!failed) dao.put(RoadLeg(cacheKey, encode(pts)))
        dulled.add(fresh)
      }
      dulled
    }

  /**
   * A leg's stored points -> the road the map draws. Long legs are thinned to at
   * most MAX_WAYPOINTS and routed in slices of PER_REQUEST points. The flag is true when a
   * request failed and a raw slice stands in for its road.
   */
  private fun routeLeg(leg: TrackLegs.Leg): Pair<List<DoubleArray>, Boolean>? {
    // Legs whose activity has no profile, such as "still", are not routed and produce no line.
    val profile = profileFor(leg.activity) ?: return null
    if (leg.points.size < 2) return null
    var pts = leg.points.map { doubleArrayOf(it.lng, it.lat) }
    if (pts.size > MAX_WAYPOINTS) {
      // With 401 points, `step` is ceil(401/150) = 3. That keeps indices 0, 3, … 399 (134 points),
      // then appends the final point, giving 135.
      val step = ceil(pts.size / MAX_WAYPOINTS.toDouble()).toInt()
      val last = pts.last()
      // The final point is compared by identity, so it is appended only when filtering dropped it.
      pts = pts.filterIndexed { i, _ -> i % step == 0 }
        .let { if (it.last() !== last) it + listOf(last) else it }
    }

    // Slices overlap by one stop so consecutive pieces join up.
    val line = ArrayList<DoubleArray>()
    var failed = false
    var i = 0
    // Each slice holds at most 25 points. For 49 points, the slices are 0–24 and 24–48, and the
    // loop then stops at i = 48.
    while (i < pts.size - 1) {
      val slice = pts.subList(i, min(i + PER_REQUEST, pts.size))
      // Never reached while the loop condition holds; it guards against a one-point slice.
      if (slice.size < 2) break
      val routed = directions(profile, slice)
      if (routed == null) failed = true
      // A routed slice far longer than the track itself is a detour; keep the track then.
      var chunk: List<DoubleArray> =
        if (routed != null && routed.size > 1 && lengthOf(routed) <= lengthOf(slice) * DETOUR_LIMIT) routed else slice
      // The first point of every chunk after the first repeats the last point already added.
      if (line.isNotEmpty()) chunk = chunk.drop(1) // shared stop: keep one
      line.addAll(chunk)
      // The step is one less than the slice size, so each slice starts on the previous slice's
      // last stop.
      i += PER_REQUEST - 1
    }
    // Returns null when nothing usable was assembled.
    return line.takeIf { it.size > 1 }?.let { it to failed }
  }

  /**
   * Sums the segment distances along the line. An empty or single-point line gives 0.
   */
  internal fun lengthOf(line: List<DoubleArray>): Double {
    var m = 0.0
    for (i in 1 until line.size) m += metres(line[i - 1], line[i])
    return m
  }

  /** Straight-line metres between [lng, lat] pairs — all a detour check needs. */
  internal fun metres(a: DoubleArray, b: DoubleArray): Double {
    // Haversine formula. The arrays are [lng, lat], so index 1 is the latitude.
    val dLat = Math.toRadians(b[1] - a[1])
    val dLng = Math.toRadians(b[0] - a[0])
    val h = sin(dLat / 2).let { s -> s * s } +
      cos(Math.toRadians(a[1])) * cos(Math.toRadians(b[1])) * sin(dLng / 2).let { s -> s * s }
    // Uses a mean Earth radius of 6,371,000 m.
    return 2 * 6_371_000.0 * asin(sqrt(h))
  }

  /**
   * A leg still open when the screen was drawn — its end still moves,
   * so it must not enter the permanent cache.
   */
  internal val growing = ConcurrentHashMap<String, RoadLine>()

  /** Whether the timestamp is less than 30 minutes old; false if it can't be parsed. */
  private fun isRecent(iso: String): Boolean = runCatching {
    // An unparsable timestamp counts as old, so its leg is written to the permanent table.
    System.currentTimeMillis() - Instant.parse(iso).toEpochMilli() < 1_800_000L
  }.getOrDefault(false)

  /**
   * Six decimal places, with `Locale.US` so the decimal separator is always a dot and never
   * collides with the `,` and `;` delimiters.
   */
  private fun encode(pts: List<DoubleArray>): String =
    pts.joinToString(";") { "%.6f,%.6f".format(Locale.US, it[0], it[1]) }

  private fun decode(s: String): List<DoubleArray>? {
    // Tokens that don't split into exactly two parts are skipped rather than failing the whole
    // row.
    val out = s.split(';').mapNotNull { tok ->
      val ll = tok.split(',').takeIf { it.size == 2 } ?: return@mapNotNull null
      doubleArrayOf(ll[0].toDouble(), ll[1].toDouble())
    }
    return if (out.size >= 2) out else null
  }

  /**
   * Maps an activity label to a Directions profile. Null means the leg is not routed.
   */
  internal fun profileFor(activity: String): String? = when (activity) {
    "walking", "running" -> "walking"
    "on_bicycle" -> "cycling"
    "in_vehicle", "unknown" -> "driving"
    else -> null
  }

  /** Points per Directions request. */
  private const val PER_REQUEST = 25
  /**
   * Caps the points sent for one leg. At 150 points, that is 7 requests of up to 25.
   */
  private const val MAX_WAYPOINTS = 150
  private const val DETOUR_LIMIT = 2.2  // matched route beyond this vs the track = wrong way

  /**
   * A single client is shared by every request. Connects give up after 15 s and reads after 30 s,
   * and `directions` then returns null.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  /**
   * Mapbox Directions for one slice of [lng, lat] points. steps=false because we
   * only draw. Returns null on any failure.
   */
  private fun directions(profile: String, points: List<DoubleArray>): List<DoubleArray>? {
    val coords = points.joinToString(";") { "%.6f,%.6f".format(Locale.US, it[0], it[1]) }
    val url = "https://api.mapbox.com/directions/v5/mapbox/$profile/$coords" +
      "?geometries=geojson" +
      // overview=full: the full-resolution geometry rather than a simplified one.
      "&overview=full" +
      "&steps=false" +
      "&access_token=${MapboxConfig.TOKEN}"
    // A thrown exception, a non-2xx response or an unparsable body all return null, and the caller
    // falls back to the raw slice.
    val json = runCatching {
      client.newCall(Request.Builder().url(url).build()).execute().use {
        if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()) else null
      }
    }.getOrNull() ?: return null
    // Only the first route's GeoJSON coordinates are used.
    val geometry = json.optJSONArray("routes")?.optJSONObject(0)
      ?.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return null
    return (0 until geometry.length()).mapNotNull { i ->
      val p = geometry.optJSONArray(i) ?: return@mapNotNull null
      // A missing number becomes NaN. That makes the detour comparison false, so the raw slice is
      // kept.
      doubleArrayOf(p.optDouble(0), p.optDouble(1))
    }
  }
}
