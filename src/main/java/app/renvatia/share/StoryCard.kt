/*
 * Builds a 1080x1920 workout share image and hands it to the gallery or the system share sheet.
 * generate loads the fonts once and then tries to fetch a static Mapbox map of the route. To do
 * that it simplifies the GPS points, encodes them as a polyline and requests the image; if that
 * fails, or there are fewer than two points, it draws a dark gradient with route art drawn locally
 * instead. Photos are then stacked as tilted frames, and the text is drawn last so it sits above
 * everything. The typefaces are cached in the object's fields across calls, loadPhoto prepares
 * photos for generate, and saveToGallery and share take its finished bitmap.
 */
package app.renvatia.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.renvatia.data.WorkoutPoint
import app.renvatia.data.WorkoutSession
import app.renvatia.map.MapboxConfig
import app.renvatia.net.RenvaTiaAuth
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Generates a 1080x1920 (9:16) story-card bitmap from a workout session: distance and stats
 * over either a Mapbox map background or a plain gradient with route art.
 */
object StoryCard {
    /**
     * Every drawing call below uses absolute pixel positions inside this fixed frame, so changing
     * these sizes means moving those constants as well.
     */
    private const val WIDTH = 1080
    private const val HEIGHT = 1920

    /**
     * One shared client serves every map fetch; a timeout throws inside fetchMapboxBackground's
     * runCatching, which yields null and sends generate to the gradient branch.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * These stay null until loadFonts succeeds, and every paint falls back to a default typeface
     * while they are null.
     */
    private var thaiRegular: Typeface? = null
    private var thaiBold: Typeface? = null
    private var monoBold: Typeface? = null

    private fun loadFonts(context: Context) {
        // Only thaiRegular is checked, so a failed first load is retried on the next call. If
        // thaiRegular loads but a later font throws, no retry happens and that font stays null.
        if (thaiRegular != null) return
        runCatching {
            thaiRegular = Typeface.createFromAsset(context.assets, "fonts/NotoSansThai-Regular.ttf")
            thaiBold = Typeface.createFromAsset(context.assets, "fonts/NotoSansThai-Bold.ttf")
            monoBold = Typeface.createFromAsset(context.assets, "fonts/JetBrainsMono-Bold.ttf")
        }
    }

    /**
     * Distance from p to the infinite line through a and b, since t is not clamped to the segment,
     * measured in raw degree units. When a and b coincide it falls back to the plain distance to
     * a.
     */
    private fun perpDist(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dx = b.first - a.first
        val dy = b.second - a.second
        if (dx == 0.0 && dy == 0.0) return hypot(p.first - a.first, p.second - a.second)
        val t = ((p.first - a.first) * dx + (p.second - a.second) * dy) / (dx * dx + dy * dy)
        return hypot(p.first - (a.first + t * dx), p.second - (a.second + t * dy))
    }

    /**
     * Finds the interior point farthest from the chord between the endpoints. If it lies beyond
     * eps, both halves are simplified recursively around it; dropLast(1) stops the shared split
     * point from appearing twice. Otherwise only the two endpoints remain.
     */
    private fun douglasPeucker(pts: List<Pair<Double, Double>>, eps: Double): List<Pair<Double, Double>> {
        if (pts.size <= 2) return pts
        var maxD = 0.0
        var idx = 0
        for (i in 1 until pts.size - 1) {
            val d = perpDist(pts[i], pts.first(), pts.last())
            if (d > maxD) { maxD = d; idx = i }
        }
        return if (maxD > eps) {
            douglasPeucker(pts.subList(0, idx + 1), eps).dropLast(1) + douglasPeucker(pts.subList(idx, pts.size), eps)
        } else listOf(pts.first(), pts.last())
    }

    /**
     * Multiplies eps by 1.7 per round (0.0001, 0.00017, 0.000289, ...) until the result fits
     * target or eps reaches 0.05. If it still doesn't fit, it samples evenly: with 500 points and
     * target 300, slot i takes index round(i/299*499), so slots 0 and 299 keep the first and last
     * point.
     */
    private fun simplify(pts: List<Pair<Double, Double>>, eps: Double, target: Int): List<Pair<Double, Double>> {
        var result = douglasPeucker(pts, eps)
        var e = eps
        while (result.size > target && e < 0.05) { e *= 1.7; result = douglasPeucker(pts, e) }
        if (result.size > target) result = List(target) { i -> result[Math.round((i.toDouble() / (target - 1)) * (result.size - 1)).toInt()] }
        return result
    }

    /**
     * Encoded polyline format: coordinates are scaled by 1e5, each point is stored as a delta from
     * the previous one (the first from zero), and the delta is zigzagged so its sign sits in the
     * low bit. It is then emitted in 5-bit chunks, with 0x20 flagging that more follow, each
     * offset by 63. A delta of 1 becomes zz 2, giving 'A'; a delta of -1 becomes zz 1, giving '@'.
     */
    private fun encodePolyline(pts: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var prevLat = 0
        var prevLng = 0
        for ((lat, lng) in pts) {
            val iLat = Math.round(lat * 1e5).toInt()
            val iLng = Math.round(lng * 1e5).toInt()
            fun enc(v: Int) {
                var zz = if (v < 0) (v shl 1).inv() else v shl 1
                while (zz >= 0x20) { sb.append(((0x20 or (zz and 0x1f)) + 63).toChar()); zz = zz shr 5 }
                sb.append((zz + 63).toChar())
            }
            enc(iLat - prevLat); enc(iLng - prevLng)
            prevLat = iLat; prevLng = iLng
        }
        return sb.toString()
    }

    /**
     * Read from MapboxConfig on every access and placed straight into the request query.
     */
    private val MAPBOX_TOKEN: String get() = MapboxConfig.TOKEN

    /**
     * Runs on the IO dispatcher. Any exception, a non-2xx response or an undecodable body returns
     * null. Simplifying to at most 300 points keeps the URL length bounded, and URL-encoding is
     * needed because polyline characters such as '?' and '\' would otherwise break the URL.
     */
    private suspend fun fetchMapboxBackground(points: List<WorkoutPoint>): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val raw = points.map { it.lat to it.lng }
            val simplified = simplify(raw, eps = 0.0001, target = 300)
            val encoded = URLEncoder.encode(encodePolyline(simplified), "UTF-8")
            val parts = mutableListOf("path-5+FF6600($encoded)")
            // The overlay syntax takes longitude before latitude. Locale.ROOT keeps a dot as the
            // decimal separator whatever the device locale.
            parts.add(String.format(Locale.ROOT, "pin-s+00cc44(%.5f,%.5f)", points.first().lng, points.first().lat))
            parts.add(String.format(Locale.ROOT, "pin-s+ff3333(%.5f,%.5f)", points.last().lng, points.last().lat))
            // "auto" fits the viewport to the overlays, and 540x960@2x returns a 1080x1920 image,
            // the same 9:16 shape as the canvas, so stretching it in generate does not distort it.
            val url = "https://api.mapbox.com/styles/v1/mapbox/streets-v12/static/" +
                parts.joinToString(",") +
                "/auto/540x960@2x?padding=40,40,40,40&access_token=$MAPBOX_TOKEN"
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            resp.use { if (it.isSuccessful) BitmapFactory.decodeStream(it.body!!.byteStream()) else null }
        }.getOrNull()
    }

    /**
     * Equirectangular projection: the longitude span is scaled by cos of the middle latitude so
     * east-west and north-south distances match. One uniform scale, the smaller of the two box
     * ratios, fits the route and centres it. With the 800x880 box and spans of 0.02 by 0.01, scale
     * is 40000, the route is 800x400 and offsetY is 600.
     */
    private fun drawRouteArt(canvas: Canvas, points: List<WorkoutPoint>, color: Int, left: Float, top: Float, right: Float, bottom: Float) {
        val minLat = points.minOf { it.lat }; val maxLat = points.maxOf { it.lat }
        val minLng = points.minOf { it.lng }; val maxLng = points.maxOf { it.lng }
        val midLat = (minLat + maxLat) / 2
        val lngSpan = (maxLng - minLng) * cos(Math.toRadians(midLat))
        val latSpan = maxLat - minLat
        // Flooring the spans avoids dividing by zero when the route is a single spot or runs due
        // north-south or east-west.
        val safeLng = lngSpan.coerceAtLeast(1e-6)
        val safeLat = latSpan.coerceAtLeast(1e-6)
        val boxW = right - left; val boxH = bottom - top
        val scale = minOf(boxW / safeLng, boxH / safeLat).toFloat()
        val drawnW = (safeLng * scale).toFloat(); val drawnH = (safeLat * scale).toFloat()
        val offsetX = left + (boxW - drawnW) / 2f; val offsetY = top + (boxH - drawnH) / 2f

        fun project(p: WorkoutPoint): PointF {
            val x = offsetX + ((p.lng - minLng) * cos(Math.toRadians(midLat)) * scale).toFloat()
            // Latitude is flipped because canvas y grows downward while north should be up.
            val y = offsetY + drawnH - ((p.lat - minLat) * scale).toFloat()
            return PointF(x, y)
        }

        val path = Path()
        points.forEachIndexed { i, p ->
            val pt = project(p)
            if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
        }
        // A wide, translucent, blurred stroke under the solid 10px stroke gives the route a glow.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setStyle(Paint.Style.STROKE); strokeWidth = 22f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            setColor(color); alpha = 90; maskFilter = BlurMaskFilter(35f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawPath(path, paint)
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { setStyle(Paint.Style.STROKE); strokeWidth = 10f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; setColor(color) }
        canvas.drawPath(path, paint2)

        // start (green) and end (red) dots
        fun dot(p: PointF, c: Int) {
            canvas.drawCircle(p.x, p.y, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(Color.WHITE) })
            canvas.drawCircle(p.x, p.y, 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(c) })
        }
        // The start dot is drawn first, so on a loop route the red end dot covers it.
        dot(project(points.first()), 0xFF43A047.toInt()); dot(project(points.last()), 0xFFEF5350.toInt())
    }

    /**
     * All positions are fixed pixels in the 1080x1920 frame. Any session type other than the two
     * matched strings is labelled Running.
     */
    private fun drawTexts(context: Context, canvas: Canvas, session: WorkoutSession) {
        // Activity icon (emoji) + label
        val (icon, label) = when (session.type) {
            "on_bicycle" -> "🚴" to "Cycling"
            "walking" -> "🚶" to "Walking"
            else -> "🏃" to "Running"
        }
        canvas.drawText(icon, 80f, 170f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 80f })
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 64f
            typeface = thaiBold ?: Typeface.DEFAULT_BOLD
            setShadowLayer(8f, 0f, 2f, 0xAA000000.toInt())
        }
        canvas.drawText(label, 190f, 165f, labelPaint)

        // Date + time range
        val endMs = session.endMs ?: (session.startMs + session.durationSec * 1000)
        // Times are shown in the zone that RenvaTiaAuth reports, not the device zone. Locale.US
        // keeps month names in English.
        val tz = TimeZone.getTimeZone(RenvaTiaAuth.timeZoneId(context))
        val dateFmt = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.US).apply { timeZone = tz }
        val endFmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = tz }
        // When endMs is null the end time is start plus duration; 1800 seconds adds 1,800,000 ms.
        // Only HH:mm is shown for the end.
        val dateText = "${dateFmt.format(Date(session.startMs))} - ${endFmt.format(Date(endMs))}"
        canvas.drawText(dateText, 190f, 230f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFBDBDBD.toInt(); textSize = 38f
            typeface = thaiRegular ?: Typeface.DEFAULT
            setShadowLayer(6f, 0f, 2f, 0xAA000000.toInt())
        })

        // Distance section (yellow, large)
        val distKm = session.distanceMeters / 1000.0
        val distPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFD600.toInt(); textSize = 180f
            typeface = monoBold ?: Typeface.DEFAULT_BOLD
            setShadowLayer(10f, 0f, 3f, 0xCC000000.toInt())
        }
        val distText = "%.2f".format(distKm)
        canvas.drawText(distText, 80f, 1560f, distPaint)
        // "km" is placed after the measured width of the number plus a 24px gap, so it follows
        // however many digits the distance has.
        val unitX = 80f + distPaint.measureText(distText) + 24f
        canvas.drawText("km", unitX, 1560f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFBDBDBD.toInt(); textSize = 72f
            typeface = thaiRegular ?: Typeface.DEFAULT
            setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
        })

        // Stats row (4 columns)
        val rowY = 1690f
        // Each label sits 50px below its value's baseline.
        val labelY = rowY + 50f
        fun drawStat(x: Float, value: String, label2: String) {
            canvas.drawText(value, x, rowY, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 54f; typeface = monoBold ?: Typeface.DEFAULT_BOLD
                setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
            })
            canvas.drawText(label2, x, labelY, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFBDBDBD.toInt(); textSize = 33f; typeface = thaiRegular ?: Typeface.DEFAULT
                setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
            })
        }
        // Columns fall at 80, 350 and 620; the fourth is pinned at x 870 rather than following the
        // 270px spacing.
        val startX = 80f
        val spacing = 270f
        drawStat(startX, formatDuration(session.durationSec), "Time")
        drawStat(startX + spacing, formatPace(session.durationSec, distKm), "Pace /km")
        drawStat(startX + spacing * 2, "%.1f".format(session.maxSpeedKmh), "Max km/h")
        drawStat(870f, "+%.0fm".format(session.elevationGainM), "Elev")

        // Branding.
        val brand = "1ife tracking · app.example"
        canvas.drawText(brand, 540f, 1850f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF999999.toInt(); textSize = 34f; textAlign = Paint.Align.CENTER
            typeface = thaiRegular ?: Typeface.DEFAULT
            setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
        })
    }

    /**
     * 3725 seconds gives 1:02:05; 125 seconds drops the hour field and gives 02:05.
     */
    fun formatDuration(totalSec: Long): String {
        val h = totalSec / 3600; val m = (totalSec % 3600) / 60; val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /**
     * Pace is seconds per kilometre: 1800 s over 5 km is 360, shown as 6:00. Below 10 m it shows a
     * placeholder instead of a huge number.
     */
    fun formatPace(totalSec: Long, distKm: Double): String {
        if (distKm < 0.01) return "–:––"
        val paceSec = (totalSec / distKm).toLong()
        return "%d:%02d".format(paceSec / 60, paceSec % 60)
    }

    // Draws up to 3 photos as Polaroids stacked 270px apart on the right side,
    // each tilted by its own angle (-6°, 5°, -4°).
    private fun drawPhotoDecorations(canvas: Canvas, photos: List<Bitmap>) {
        // take(3) keeps i within 0..2, so each photo gets its own angle. The centres fall at y
        // 540, 810 and 1080.
        val angles = listOf(-6f, 5f, -4f)
        photos.take(3).forEachIndexed { i, bmp ->
            drawPolaroid(canvas, bmp, centerX = 900f, centerY = 540f + i * 270f, size = 250f, angle = angles[i % angles.size])
        }
    }

    // A Polaroid-style photo card: white frame, drop shadow, square center-cropped image.
    private fun drawPolaroid(canvas: Canvas, bmp: Bitmap, centerX: Float, centerY: Float, size: Float, angle: Float) {
        // The outer save/rotate tilts the whole card about its centre. The inner save/restore
        // scopes only the photo clip, and the final restore undoes the rotation; the two pairs
        // must stay balanced.
        val half = size / 2f
        val rect = RectF(centerX - half, centerY - half, centerX + half, centerY + half)
        canvas.save()
        canvas.rotate(angle, centerX, centerY)

        // Drop shadow: a blurred, slightly-offset, translucent black rounded-rect behind everything.
        val shadowRect = RectF(rect).apply { offset(0f, 8f) }
        canvas.drawRoundRect(shadowRect, 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x66000000.toInt()
            maskFilter = BlurMaskFilter(14f, BlurMaskFilter.Blur.NORMAL)
        })

        // White frame.
        canvas.drawRoundRect(rect, 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })

        // Square, center-cropped photo, inset 12px from the frame edge.
        val inner = RectF(rect.left + 12f, rect.top + 12f, rect.right - 12f, rect.bottom - 12f)
        val clip = Path().apply { addRoundRect(inner, 10f, 10f, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)
        // Centre crop: a 4000x3000 photo gives srcSize 3000, srcLeft 500 and srcTop 0.
        val srcSize = minOf(bmp.width, bmp.height)
        val srcLeft = (bmp.width - srcSize) / 2
        val srcTop = (bmp.height - srcSize) / 2
        canvas.drawBitmap(bmp, Rect(srcLeft, srcTop, srcLeft + srcSize, srcTop + srcSize), inner,
            Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.restore()

        canvas.restore()
    }

    /** Composes the story card: Mapbox map background when available, otherwise a gradient with route art. */
    suspend fun generate(context: Context, session: WorkoutSession, points: List<WorkoutPoint>, photos: List<Bitmap> = emptyList()): Bitmap {
        // The drawing order matters: the background comes first, then the photos, then the text,
        // so the text always ends up on top.
        loadFonts(context)
        val mapBitmap = if (points.size >= 2) fetchMapboxBackground(points) else null

        val out = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        if (mapBitmap != null) {
            // A null source rect draws the whole map scaled to fill the canvas.
            canvas.drawBitmap(mapBitmap, null, Rect(0, 0, WIDTH, HEIGHT), Paint(Paint.FILTER_BITMAP_FLAG))
            // Top scrim for readability of the header area, bottom scrim for stats.
            val topGrad = LinearGradient(0f, 0f, 0f, 400f, 0xE6000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
            // The scrims darken the header area and the band behind the stats, from y 1200
            // downward, so the white text stays readable over any map.
            canvas.drawRect(0f, 0f, WIDTH.toFloat(), 400f, Paint().apply { shader = topGrad })
            val bottomGrad = LinearGradient(0f, 1200f, 0f, HEIGHT.toFloat(), 0x00000000, 0xF2000000.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 1200f, WIDTH.toFloat(), HEIGHT.toFloat(), Paint().apply { shader = bottomGrad })
        } else {
            // No map background: gradient backdrop + route art instead.
            val bg = LinearGradient(0f, 0f, 0f, HEIGHT.toFloat(), 0xFF0D0D0D.toInt(), 0xFF222222.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), Paint().apply { shader = bg })
            // Inside the gradient branch the route art fills a box from x 140 to 940 and y 360 to
            // 1240.
            if (points.size >= 2) drawRouteArt(canvas, points, 0xFFFFD600.toInt(), 140f, 360f, 940f, 1240f)
        }

        if (photos.isNotEmpty()) drawPhotoDecorations(canvas, photos)

        drawTexts(context, canvas, session)
        return out
    }

    /** Loads a user-picked photo downscaled so its longest side is ≤ maxSize. */
    fun loadPhoto(ctx: Context, uri: Uri, maxSize: Int = 1600): Bitmap? {
        // The first pass reads only the dimensions, and the second decodes at a power-of-two
        // sample size. A 4032x3024 photo with maxSize 1600 tries 1 and 2 (2016 is still too wide)
        // and settles on 4, giving 1008x756. Any exception, or a stream that can't be opened,
        // gives null.
        return runCatching {
            // First pass: just read dimensions.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            while (opts.outWidth / sample > maxSize || opts.outHeight / sample > maxSize) sample *= 2
            // Second pass: decode for real at the reduced sample size.
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
        }.getOrNull()
    }

    /** Saves to the device gallery via MediaStore (Pictures/1ife). Requires API 29+. */
    fun saveToGallery(ctx: Context, bmp: Bitmap): Boolean {
        // Below API 29 it returns false without saving, since RELATIVE_PATH is used. The timestamp
        // keeps each saved file's name distinct.
        if (Build.VERSION.SDK_INT < 29) return false
        return runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "1ife-${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/1ife")
            }
            // A failed insert, or any exception while writing, returns false.
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            true
        }.getOrDefault(false)
    }

    /** Writes the bitmap to cache and opens the system share sheet. */
    fun share(ctx: Context, bmp: Bitmap) {
        // The same cache file is overwritten by every share. The authority must match a
        // FileProvider declared with packageName plus ".fileprovider", and the read-grant flag
        // lets the receiving app open the content URI. Unlike the other helpers, errors here are
        // not caught.
        val file = File(ctx.cacheDir, "story.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(intent, "Share Story"))
    }
}
