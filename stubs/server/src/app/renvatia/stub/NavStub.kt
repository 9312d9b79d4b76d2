/*
 * The travel area of the stub server: the offline map data of maps.example and stand-ins for two
 * outside Mapbox services on api.mapbox.com, from the outside data in stubs/server/data/nav.json
 * (read on every call, so a test can change it).
 * - maps.example/download/mapdata/: the map and contour files of stubs/server/data/mapdata (a
 *   Range request resumes), routing segments "brouter/segments4/E<lon>_N<lat>.rd5" cut from the
 *   data file's road graph (the ways with a node in that 5° square, in the text form of the router
 *   stand-in, stubs/brouter), and SRTM tiles "srtm/<tile>.hgt" made from its hills (1201×1201
 *   big-endian shorts) for the tiles it lists.
 * - Mapbox Directions v5, a plain stand-in: straight legs between the waypoints at a speed per
 *   profile, each leg a depart and an arrive step, with per-segment durations and distances.
 * - Mapbox Search Box v1 (suggest, retrieve, forward, category) over the data file's places.
 * Mapbox calls without an access token answer 401.
 */
package app.renvatia.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class NavStub(api: StubApi) : StubArea(api) {

  private val dir get() = File(System.getProperty("stub.data", "stubs/server/data"))
  private val data: JSONObject get() = JSONObject(File(dir, "nav.json").readText())

  override fun open(c: StubCall): StubAnswer? {
    val p = c.path
    if (c.host == "maps.example" && c.method == "GET" && p.startsWith("/download/mapdata/")) return mapData(c, p.removePrefix("/download/mapdata/"))
    if (c.host != "api.mapbox.com" || c.method != "GET") return null
    if (c.query["access_token"].isNullOrBlank()) return mapbox(401, "Not Authorized - No Token")
    return when {
      p.startsWith("/directions/v5/mapbox/") -> p.removePrefix("/directions/v5/mapbox/").split('/').let { directions(c, it[0], it.getOrElse(1) { "" }) }
      p == "/search/searchbox/v1/suggest" -> suggest(c)
      p.startsWith("/search/searchbox/v1/retrieve/") -> retrieve(c, p.substringAfterLast('/'))
      p == "/search/searchbox/v1/forward" -> found(c, places(c).filter { matches(it, c.query["q"].orEmpty()) }.take(limit(c)))
      p.startsWith("/search/searchbox/v1/category/") -> category(c, p.substringAfterLast('/'))
      else -> null
    }
  }

  private fun mapbox(status: Int, message: String, code: String? = null) =
    StubAnswer(status, JSONObject().put("message", message).apply { code?.let { put("code", it) } })

  // ── maps.example ─────────────────────────────────────────────────────

  private fun mapData(c: StubCall, name: String): StubAnswer {
    // Only east and north names match, so a segment such as W5_N40.rd5 or E10_S5.rd5 answers 404
    // here, although BRouter names squares west of Greenwich and south of the equator with W and S
    // prefixes.
    val segment = Regex("brouter/segments4/E(\\d+)_N(\\d+)\\.rd5").matchEntire(name)
    // Only N..E.. tile names match, so SRTM tiles in the southern or western hemispheres (S or W
    // prefix) answer 404 here, although the SRTM naming covers them.
    val hgt = Regex("srtm/(N\\d{2}E\\d{3})\\.hgt").matchEntire(name)
    val bytes = when {
      segment != null -> segment.groupValues.let { segment(it[1].toInt(), it[2].toInt()) }
      hgt != null -> hgt.groupValues[1].takeIf { t -> data.getJSONObject("elevation").getJSONArray("tiles").let { a -> (0 until a.length()).any { a.getString(it) == t } } }
        ?.let { srtm(it) }
      else -> File(dir, "mapdata/$name").takeIf { it.isFile && !name.contains("..") }?.readBytes()
    } ?: return StubAnswer(404, JSONObject().put("error", "not_found").put("message", name))
    // "Range: bytes=N-" resumes a download from byte N.
    val from = c.header("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
    if (from == null || from >= bytes.size) return StubAnswer(200, JSONObject(), bytes, "application/octet-stream")
    return StubAnswer(206, JSONObject(), bytes.copyOfRange(from, bytes.size), "application/octet-stream",
      mapOf("Content-Range" to "bytes $from-${bytes.size - 1}/${bytes.size}"))
  }

  /** The ways with a node in the square of [lon]..lon+5, [lat]..lat+5, with all their nodes. */
  private fun segment(lon: Int, lat: Int): ByteArray {
    val nodes = data.getJSONObject("nodes")
    fun inside(id: Int) = nodes.getJSONArray(id.toString()).let { it.getDouble(0) >= lat && it.getDouble(0) < lat + 5 && it.getDouble(1) >= lon && it.getDouble(1) < lon + 5 }
    val ways = items(data.getJSONArray("ways")).filter { w -> w.getJSONArray("nodes").let { a -> (0 until a.length()).any { inside(a.getInt(it)) } } }
    val ids = ways.flatMap { w -> w.getJSONArray("nodes").let { a -> (0 until a.length()).map { a.getInt(it) } } }.distinct()
    val text = StringBuilder("# road graph E${lon}_N$lat\n")
    ids.forEach { id -> nodes.getJSONArray(id.toString()).let { text.append("n\t$id\t${it.getDouble(0)}\t${it.getDouble(1)}\n") } }
    ways.forEach { w ->
      val list = w.getJSONArray("nodes").let { a -> (0 until a.length()).joinToString(",") { a.getInt(it).toString() } }
      text.append("w\t${w.getInt("id")}\t${w.getString("kind")}\t$list\t${w.getString("name")}\n")
    }
    return text.toString().toByteArray()
  }

  /** An SRTM3 tile named by its south-west corner: the base height plus each hill's bell. */
  private fun srtm(tile: String): ByteArray {
    val e = data.getJSONObject("elevation")
    val lat0 = tile.substring(1, 3).toInt(); val lon0 = tile.substring(4, 7).toInt()
    val hills = items(e.getJSONArray("hills"))
    val out = ByteArrayOutputStream(1201 * 1201 * 2)
    DataOutputStream(out).use { o ->
      for (row in 0..1200) for (col in 0..1200) {
        val lat = lat0 + 1 - row / 1200.0; val lon = lon0 + col / 1200.0
        val h = e.getDouble("base") + hills.sumOf { hill ->
          val dy = (lat - hill.getDouble("lat")) * 111.2
          val dx = (lon - hill.getDouble("lon")) * 111.2 * cos(Math.toRadians(lat))
          hill.getDouble("height") * exp(-(dx * dx + dy * dy) / (hill.getDouble("radiusKm") * hill.getDouble("radiusKm")))
        }
        o.writeShort(h.toInt())
      }
    }
    return out.toByteArray()
  }

  // ── Mapbox Directions (plain stand-in) ───────────────────────────────

  private fun directions(c: StubCall, profile: String, coords: String): StubAnswer {
    val kmh = mapOf("driving-traffic" to 40.0, "driving" to 50.0, "cycling" to 16.0, "walking" to 5.0)[profile]
      ?: return mapbox(404, "Profile not found", "ProfileNotFound")
    val stops = runCatching { coords.split(';').map { s -> s.split(',').let { it[1].toDouble() to it[0].toDouble() } } }.getOrNull()
      ?.takeIf { list -> list.size in 2..25 && list.all { it.first in -90.0..90.0 && it.second in -180.0..180.0 } }
      ?: return mapbox(422, "Coordinates must be 2 to 25 lon,lat pairs", "InvalidInput")
    val driving = profile.startsWith("driving")
    val geometry = mutableListOf(stops[0])
    val legs = JSONArray()
    for ((i, ab) in stops.zipWithNext().withIndex()) {
      val (a, b) = ab
      val length = metres(a, b)
      // A point every 100 m or so along the straight leg.
      val n = ceil(length / 100).toInt().coerceAtLeast(1)
      val pts = (1..n).map { k -> a.first + (b.first - a.first) * k / n to a.second + (b.second - a.second) * k / n }
      val segs = (listOf(geometry.last()) + pts).zipWithNext().map { (p, q) -> metres(p, q) }
      geometry += pts
      val seconds = length / (kmh / 3.6)
      val head = "Head " + compass(a, b)
      val arrive = if (i == stops.size - 2) "You have arrived at your destination" else "You have arrived at your stop"
      val ann = JSONObject().put("distance", JSONArray(segs)).put("duration", JSONArray(segs.map { it / (kmh / 3.6) }))
      if (driving) ann.put("congestion", JSONArray(segs.map { "unknown" })).put("maxspeed", JSONArray(segs.map { JSONObject().put("unknown", true) }))
      // Steps, annotations, voice instructions and banner instructions are always sent, and the
      // steps, annotations, voice_instructions and banner_instructions query parameters are never
      // read. Mapbox Directions includes these only when those parameters ask for them.
      legs.put(JSONObject().put("summary", "").put("distance", length).put("duration", seconds).put("annotation", ann).put("steps", JSONArray()
        .put(step("depart", a, length, seconds, head, "$head for %.1f kilometers".format(Locale.US, length / 1000)))
        .put(step("arrive", b, 0.0, 0.0, arrive, arrive))))
    }
    // The geometry is always encoded at precision 6, and the geometries query parameter is not
    // read. Mapbox Directions defaults to precision-5 polyline and gives polyline6 only when
    // geometries=polyline6 is asked for. The route also has no weight or weight_name, which Mapbox
    // routes carry.
    val route = JSONObject().put("geometry", polyline6(geometry)).put("legs", legs)
      .put("distance", (0 until legs.length()).sumOf { legs.getJSONObject(it).getDouble("distance") })
      .put("duration", (0 until legs.length()).sumOf { legs.getJSONObject(it).getDouble("duration") })
    // Each waypoint here carries only its location, while Mapbox Directions waypoints also carry a
    // name.
    return ok(JSONObject().put("code", "Ok").put("routes", JSONArray().put(route))
      .put("waypoints", JSONArray(stops.map { JSONObject().put("location", JSONArray().put(it.second).put(it.first)) })))
  }

  private fun step(type: String, at: Pair<Double, Double>, length: Double, seconds: Double, text: String, spoken: String) =
    JSONObject().put("distance", length).put("duration", seconds).put("name", "")
      .put("maneuver", JSONObject().put("type", type).put("instruction", text).put("location", JSONArray().put(at.second).put(at.first)))
      .put("voiceInstructions", JSONArray().put(JSONObject().put("distanceAlongGeometry", length).put("announcement", spoken)))
      .put("bannerInstructions", JSONArray().put(JSONObject().put("distanceAlongGeometry", length)
        .put("primary", JSONObject().put("text", text).put("type", type))))

  /** One of eight compass words for the bearing from [a] to [b]. */
  private fun compass(a: Pair<Double, Double>, b: Pair<Double, Double>): String {
    val deg = Math.toDegrees(atan2((b.second - a.second) * cos(Math.toRadians(a.first)), b.first - a.first))
    return listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")[Math.floorMod(Math.round(deg / 45).toInt(), 8)]
  }

  /** Google's encoded polyline at precision 6 (lat, lon per point). */
  private fun polyline6(points: List<Pair<Double, Double>>): String {
    val out = StringBuilder()
    var last = 0L to 0L
    fun put(v: Long) {
      var x = if (v < 0) (v shl 1).inv() else v shl 1
      while (x >= 0x20) { out.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
      out.append((x + 63).toInt().toChar())
    }
    for ((lat, lon) in points) {
      val p = Math.round(lat * 1e6) to Math.round(lon * 1e6)
      put(p.first - last.first); put(p.second - last.second); last = p
    }
    return out.toString()
  }

  // ── Mapbox Search Box (stand-in over the data file's places) ─────────

  /** The places, nearest to "proximity" (lon,lat) first when it is given, inside "bbox" when given. */
  private fun places(c: StubCall): List<JSONObject> {
    val near = c.query["proximity"]?.split(',')?.takeIf { it.size == 2 }?.let { it[1].toDouble() to it[0].toDouble() }
    val box = c.query["bbox"]?.split(',')?.map { it.toDouble() }?.takeIf { it.size == 4 }
    return items(data.getJSONArray("places"))
      .filter { p -> box == null || (p.getDouble("lon") in box[0]..box[2] && p.getDouble("lat") in box[1]..box[3]) }
      .map { p -> if (near != null) JSONObject(p.toString()).put("_distance", metres(near, p.getDouble("lat") to p.getDouble("lon"))) else p }
      .sortedWith(compareBy<JSONObject> { it.optDouble("_distance", 0.0) }.thenBy { it.getString("name") })
  }

  private fun limit(c: StubCall) = c.query["limit"]?.toIntOrNull() ?: 10

  private fun matches(p: JSONObject, q: String) = q.isNotBlank() &&
    (p.getString("name").contains(q.trim(), ignoreCase = true) || p.getString("nameTh").contains(q.trim()))

  private fun properties(c: StubCall, p: JSONObject) = JSONObject()
    .put("name", if (c.query["language"] == "th") p.getString("nameTh") else p.getString("name"))
    .put("mapbox_id", "poi." + p.getString("id")).put("feature_type", "poi")
    .put("full_address", p.getString("address")).put("place_formatted", p.getString("address"))
    .put("poi_category", p.getJSONArray("categories")).put("poi_category_ids", p.getJSONArray("categories"))
    .apply { if (p.has("_distance")) put("distance", p.getDouble("_distance")) }

  private fun feature(c: StubCall, p: JSONObject) = JSONObject().put("type", "Feature")
    .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.getDouble("lon")).put(p.getDouble("lat"))))
    .put("properties", properties(c, p).put("coordinates", JSONObject().put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon"))))

  private fun found(c: StubCall, list: List<JSONObject>) =
    ok(JSONObject().put("type", "FeatureCollection").put("features", JSONArray(list.map { feature(c, it) })))

  private fun suggest(c: StubCall): StubAnswer {
    if (c.query["session_token"].isNullOrBlank()) return mapbox(400, "session_token is required")
    return ok(JSONObject().put("suggestions", JSONArray(places(c).filter { matches(it, c.query["q"].orEmpty()) }.take(limit(c)).map { properties(c, it) })))
  }

  private fun retrieve(c: StubCall, id: String): StubAnswer {
    if (c.query["session_token"].isNullOrBlank()) return mapbox(400, "session_token is required")
    val p = items(data.getJSONArray("places")).firstOrNull { "poi." + it.getString("id") == id } ?: return mapbox(404, "Not Found")
    return found(c, listOf(p))
  }

  private fun category(c: StubCall, id: String) =
    found(c, places(c).filter { p -> p.getJSONArray("categories").let { a -> (0 until a.length()).any { a.getString(it) == id } } }.take(limit(c)))

  private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val la1 = a.first * PI / 180; val la2 = b.first * PI / 180
    val h = sin((la2 - la1) / 2).let { it * it } + cos(la1) * cos(la2) * sin((b.second - a.second) * PI / 360).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(h))
  }
}
