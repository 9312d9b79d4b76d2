/*
 * Computes trip and day metrics on the client from raw GPS points. dayStats is the core routine:
 * it sorts points by timestamp and derives distance, moving time, speeds, elevation gain and
 * battery drop. trips splits a sorted track at long time gaps, runs dayStats on each piece, drops
 * short pieces and numbers the rest. activityShares counts points per activity. Every time
 * difference goes through epochSeconds, and every distance goes through haversineM.
 */
package app.renvatia.map

import app.renvatia.net.GpsApi.Point
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GpsTripCalc — расчёты по GPS-треку, без Android/GMS-зависимостей.
 *
 * Производные метрики (дистанция, скорости, пауза, перепад высот) считаются на клиенте
 * из сырых точек API. Здесь же: сборка поездок из разрывов времени, их фильтрация,
 * статистика набора точек и агрегация распознанной активности.
 */
object GpsTripCalc {

    /**
     * Built only by dayStats; trips reads distanceKm, elapsedSeconds and maxSpeedKmh from it.
     */
    data class DayStats(
        val distanceKm: Double,          // сумма отрезков, км
        val movingSeconds: Long,         // время в движении (скорость >= 0.7 м/с)
        val elapsedSeconds: Long,        // от первой до последней точки
        val avgSpeedKmh: Double,         // по движущемуся времени (паузы исключены)
        val maxSpeedKmh: Double,         // максимум per-point speed
        val elevationGainM: Double,      // рост высоты, гистерезис 3 м
        val batteryDrop: Double?,        // null, если заряд вырос или начальный не известен (<= 0)
    )

    /**
     * Speeds are compared in the same unit as Point.speed, and are multiplied by 3.6 for km/h; 0.7
     * × 3.6 = 2.52 km/h.
     */
    private const val MOVING_SPEED_MS = 0.7        // ~2.5 км/ч: ниже — считаем стоянкой
    private const val MAX_GAP_SECONDS = 180L       // разрыв >180 с не засчитываем в движение
    private const val ELEVATION_NOISE_M = 3.0      // изменения высоты меньше 3 м считаем шумом
    private const val TRIP_GAP_SECONDS = 900L      // >15 мин без точек = граница поездки
    private const val TRIP_MIN_DISTANCE_M = 150.0  // короче 150 м — мелочь, не поездка
    private const val EARTH_RADIUS_M = 6_371_000.0

    // MARK: - Поездки

    /** Сплошной трек точек делит на поездки и считает каждую.
     *  Подпорог (<2 точек или <150 м) отбрасывается. */
    fun trips(points: List<Point>): List<Trip> {
        // A single point can never form a trip, so it returns early without parsing any
        // timestamps.
        if (points.size < 2) return emptyList()
        val sorted = points.sortedBy { it.at }

        // The first group starts with the first point. A new group opens only when the gap is
        // strictly greater than 900 s, so points exactly 900 s apart stay in the same trip.
        val groups = mutableListOf<MutableList<Point>>(mutableListOf(sorted.first()))
        for (i in 1 until sorted.size) {
            if (epochSeconds(sorted[i].at) - epochSeconds(sorted[i - 1].at) > TRIP_GAP_SECONDS) {
                groups.add(mutableListOf())
            }
            groups.last().add(sorted[i])
        }

        // Trip numbers are assigned after filtering, so the kept trips are always numbered 1..n
        // with no holes.
        return groups
            .map { it to dayStats(it) }
            .filter { (g, s) -> g.size >= 2 && s.distanceKm * 1000 >= TRIP_MIN_DISTANCE_M }
            .mapIndexed { i, (g, s) ->
                Trip(
                    index = i + 1,
                    points = g,
                    startTime = g.first().at,
                    endTime = g.last().at,
                    durationMinutes = s.elapsedSeconds / 60.0,
                    distanceKm = s.distanceKm,
                    maxSpeedKmh = s.maxSpeedKmh,                        // per-point speed
                    avgSpeedKmh = if (s.elapsedSeconds > 0)
                        s.distanceKm / (s.elapsedSeconds / 3600.0) else 0.0, // по полному времени, с паузами
                    // Самая частая активность отрезка; нет значений → "unknown"
                    activityType = g.groupingBy { it.activityType }.eachCount()
                        .maxByOrNull { it.value }?.key ?: "unknown",
                )
            }
    }

    /**
     * Built only by trips; startTime and endTime are the raw timestamp strings of the group's
     * first and last points.
     */
    data class Trip(
        val index: Int,
        val points: List<Point>,
        val startTime: String,
        val endTime: String,
        val durationMinutes: Double,
        val distanceKm: Double,
        val maxSpeedKmh: Double,
        val avgSpeedKmh: Double,
        val activityType: String,
    )

    // MARK: - Статистика

    /** Статистика набора точек. Меньше двух точек → нулевой набор (кроме скорости единственной точки). */
    fun dayStats(points: List<Point>): DayStats {
        /**
         * The points are sorted here as well, so callers may pass them in any order.
         */
        val sorted = points.sortedBy { it.at }
        if (sorted.size < 2) {
            val only = sorted.firstOrNull()
            // With one point, maxSpeedKmh is that point's speed; the other fields are zero and
            // battery is null.
            return DayStats(0.0, 0, 0, 0.0, (only?.speed ?: 0.0) * 3.6, 0.0, null)
        }

        var distanceM = 0.0
        var movingSeconds = 0L
        var maxSpeed = sorted.first().speed
        var gain = 0.0
        var lastAlt: Double? = sorted.first().altitude

        for (i in 1 until sorted.size) {
            val prev = sorted[i - 1]
            val cur = sorted[i]
            distanceM += haversineM(prev, cur)
            maxSpeed = max(maxSpeed, cur.speed)

            val dt = epochSeconds(cur.at) - epochSeconds(prev.at)
            // A segment counts as moving time based on the speed at its end point. Example: a 120
            // s gap ending at speed 1.0 adds 120 s. Duplicate timestamps (dt 0) and gaps over 180
            // s add nothing.
            if (dt in 1..MAX_GAP_SECONDS && cur.speed >= MOVING_SPEED_MS) {
                movingSeconds += dt
            }

            // Points without altitude are skipped. If the first point has no altitude, the first
            // non-null altitude becomes the anchor.
            cur.altitude?.let { alt ->
                val last = lastAlt
                if (last == null) { lastAlt = alt }
                else {
                    val delta = alt - last
                    // The anchor moves only on a change of 3 m or more. Example: 100 → 102 → 104
                    // gives a gain of 4, because 102 is ignored. A drop of 3 m or more moves the
                    // anchor down without adding gain.
                    if (abs(delta) >= ELEVATION_NOISE_M) {
                        if (delta > 0) gain += delta
                        lastAlt = alt
                    }
                }
            }
        }

        val elapsed = epochSeconds(sorted.last().at) - epochSeconds(sorted.first().at)
        val startBat = sorted.first().battery
        val endBat = sorted.last().battery
        /**
         * Example: a start of 80 and an end of 65 gives 15. A start of 0, or an end of 85, gives
         * null.
         */
        val batDrop = if (startBat > 0 && endBat <= startBat) startBat - endBat else null

        return DayStats(
            distanceKm = distanceM / 1000.0,
            movingSeconds = movingSeconds,
            elapsedSeconds = elapsed,
            avgSpeedKmh = if (movingSeconds > 0) distanceM / movingSeconds * 3.6 else 0.0,
            maxSpeedKmh = maxSpeed * 3.6,
            elevationGainM = gain,
            batteryDrop = batDrop,
        )
    }

    /** Сумма длин отрезков, м → км. */
    fun distanceKm(points: List<Point>): Double {
        // Unlike dayStats, this keeps the given order and sums the points as they come.
        var m = 0.0
        for (i in 1 until points.size) m += haversineM(points[i - 1], points[i])
        return m / 1000.0
    }

    // MARK: - Внутреннее

    /** Доля точек по типам активности, по убыванию числа точек. Пустой список → пусто. */
    fun activityShares(points: List<Point>): List<Share> {
        if (points.isEmpty()) return emptyList()
        val counts = points.groupingBy { it.activityType }.eachCount()
        return counts.entries
            .sortedByDescending { it.value }
            .map { Share(it.key, it.value, it.value * 100.0 / points.size) }
    }

    /** Доля: сколько точек и процент. */
    data class Share(val type: String, val count: Int, val percent: Double)

    /** epoch-секунды из ISO-8601 (UTC). Битая/пустая метка → 0. */
    fun epochSeconds(iso: String): Long {
        /**
         * A new formatter is created on every call instead of sharing one, because
         * SimpleDateFormat keeps mutable state. Fractional seconds and the trailing Z are cut off,
         * and the first 19 characters are parsed as UTC.
         */
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val clean = iso.substringBefore('.').substringBefore('Z').take(19)
        /**
         * Both a parse exception and a null result from parse produce 0.
         */
        return runCatching { fmt.parse(clean)?.let { it.time / 1000L } ?: 0L }.getOrDefault(0L)
    }

    /**
     * Great-circle distance in metres by the haversine formula, after converting degrees to
     * radians. Example: 0.001° of latitude along one meridian gives about 111 m.
     */
    private fun haversineM(a: Point, b: Point): Double {
        val lat1 = a.lat * PI / 180
        val lat2 = b.lat * PI / 180
        val dLat = lat2 - lat1
        val dLng = (b.lng - a.lng) * PI / 180
        val h = sin(dLat / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(dLng / 2).let { it * it }
        return EARTH_RADIUS_M * 2 * asin(sqrt(h))
    }
}
