/*
 * The body map's outlines, read once from the asset gym/muscle-map.json: per view ("male-front",
 * "female-back", ...) its box and, per body part, the SVG path data of its shapes. The shipped
 * outlines are plain placeholder blocks, one per part.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import org.json.JSONObject

object MuscleMapData {
    /** A view's box ([x], [y], [w], [h]) and its parts' paths. */
    class View(val x: Float, val y: Float, val w: Float, val h: Float, val parts: Map<String, List<Path>>)

    private var views: Map<String, View>? = null

    fun load(ctx: Context): Map<String, View> = views ?: run {
        val o = JSONObject(ctx.assets.open("gym/muscle-map.json").bufferedReader().use { it.readText() })
        o.keys().asSequence().associateWith { k ->
            val v = o.getJSONObject(k)
            val parts = v.getJSONObject("parts")
            View(v.getDouble("x").toFloat(), v.getDouble("y").toFloat(), v.getDouble("w").toFloat(), v.getDouble("h").toFloat(),
                parts.keys().asSequence().associateWith { p ->
                    val a = parts.getJSONArray(p)
                    List(a.length()) { PathParser().parsePathString(a.getString(it)).toPath() }
                })
        }.also { views = it }
    }
}
