/*
 * Stand-in for androidx.ink's canvas renderer (androidx.ink is not served on Maven Central here):
 * draws a stroke on an android.graphics.Canvas in the stroke's own coordinates (the caller has set
 * the canvas's transform) as its points joined by round-capped lines of the brush's width and
 * colour; a single point is a dot.
 */
package androidx.ink.rendering.android.canvas

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.ink.strokes.Stroke

class CanvasStrokeRenderer private constructor() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** [strokeToScreenTransform] is the transform the canvas already holds; [animationElapsedTimeMillis] is unused (no animated brushes). */
    fun draw(canvas: Canvas, stroke: Stroke, strokeToScreenTransform: Matrix, animationElapsedTimeMillis: Long = 0) {
        val points = stroke.inputs
        if (points.isEmpty()) return
        paint.color = stroke.brush.colorIntArgb
        paint.strokeWidth = stroke.brush.size
        if (points.size == 1) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(points[0].x, points[0].y, stroke.brush.size / 2f, paint)
            paint.style = Paint.Style.STROKE
            return
        }
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, paint)
    }

    companion object {
        fun create() = CanvasStrokeRenderer()
    }
}
