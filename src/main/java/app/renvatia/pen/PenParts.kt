/*
 * The pen notebooks' own pieces: the writing tools, the brush kinds and how each draws, the paper
 * kinds a page can have, a stroke on a page, the byte format pages are stored and sent in, and the
 * shelf's cache of page thumbnails.
 */
package app.renvatia.pen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.ink.brush.Brush
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import app.renvatia.core.design.R
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** What a touch on the page does: draw with one of three inks, erase whole strokes, or move the page. */
enum class PenTool { Pen, Marker, Highlighter, Eraser, Hand }

/** The ink a stroke was drawn with. */
enum class PenBrush { Pen, Marker, Highlighter }

/** The brush for a stroke of kind [b] in colour [argb], [size] page units wide. */
fun penBrush(b: PenBrush, argb: Int, size: Float): Brush = Brush(argb, size, epsilon = 0.1f)

/** A page's ruling; [key] is its name on the server. */
enum class Paper(val key: String, val label: Int, val whatItMeans: Int) {
    Blank("blank", R.string.pen_paperBlank, R.string.pen_paperBlankNote),
    Lined("lined", R.string.pen_paperLined, R.string.pen_paperLinedNote),
    Grid("grid", R.string.pen_paperGrid, R.string.pen_paperGridNote),
    Dots("dots", R.string.pen_paperDots, R.string.pen_paperDotsNote);

    companion object {
        /** Plain paper is blank paper, and graph paper the grid. */
        val Plain = Blank
        val Graph = Grid

        /** The paper named [key] ("plain" and "graph" too); lined when it names none. */
        fun of(key: String?): Paper = when (key) {
            "plain" -> Blank
            "graph" -> Grid
            else -> entries.firstOrNull { it.key == key } ?: Lined
        }
    }
}

/**
 * One stroke on a page: [id] names it across devices, [auto] marks ink that follows the theme's ink
 * colour (drawn with no colour picked), so a theme change or another device recolours it.
 */
class PenStroke(val id: Long, val brush: PenBrush, val stroke: Stroke, val auto: Boolean) {
    /** This stroke in [ink] when its ink is automatic; otherwise itself. */
    fun inInk(ink: Int): PenStroke =
        if (!auto || stroke.brush.colorIntArgb == ink) this
        else PenStroke(id, brush, stroke.copy(stroke.brush.copyWithColorIntArgb(ink)), auto)
}

/**
 * A page's strokes as bytes: a version byte, the stroke count, then each stroke's id, brush kind,
 * automatic flag, colour, width and input points (x, y, milliseconds from its start, pressure).
 */
object PenFormat {
    private const val VERSION = 1

    fun encode(strokes: List<PenStroke>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeByte(VERSION)
            out.writeInt(strokes.size)
            for (s in strokes) {
                out.writeLong(s.id)
                out.writeByte(s.brush.ordinal)
                out.writeBoolean(s.auto)
                out.writeInt(s.stroke.brush.colorIntArgb)
                out.writeFloat(s.stroke.brush.size)
                out.writeInt(s.stroke.inputs.size)
                for (p in s.stroke.inputs) {
                    out.writeFloat(p.x); out.writeFloat(p.y)
                    out.writeInt(p.elapsedTimeMillis.toInt()); out.writeFloat(p.pressure)
                }
            }
        }
        return bytes.toByteArray()
    }

    /** The strokes in [bytes]; automatic ones take [ink]. No bytes are an empty page. */
    fun decode(bytes: ByteArray, ink: Int): List<PenStroke> {
        if (bytes.isEmpty()) return emptyList()
        val input = DataInputStream(bytes.inputStream())
        val version = input.readUnsignedByte()
        require(version == VERSION) { "unknown page format $version" }
        return List(input.readInt()) {
            val id = input.readLong()
            val kind = PenBrush.entries[input.readUnsignedByte()]
            val auto = input.readBoolean()
            val argb = input.readInt()
            val size = input.readFloat()
            val points = List(input.readInt()) {
                StrokeInput(input.readFloat(), input.readFloat(), input.readInt().toLong(), input.readFloat())
            }
            PenStroke(id, kind, Stroke(penBrush(kind, if (auto) ink else argb, size), points), auto)
        }
    }
}

/** Page thumbnails shown on the shelf, by page and the notebook's update time (a newer time misses). */
object Thumbs {
    private const val MAX = 64
    private val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > MAX
    }

    fun get(page: String, updatedAt: String): ImageBitmap? = synchronized(cache) { cache["$page@$updatedAt"] }

    fun put(page: String, updatedAt: String, bitmap: ImageBitmap) {
        synchronized(cache) { cache["$page@$updatedAt"] = bitmap }
    }
}
