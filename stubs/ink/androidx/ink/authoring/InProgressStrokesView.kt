/*
 * Stand-in for androidx.ink's authoring view (androidx.ink is not served on Maven Central here): it
 * turns a pointer's motion events into a stroke while it is drawn and paints it, with the predicted
 * next point as a passing tail; a finished stroke stays painted until the client removes it, and the
 * finished-strokes listeners get it. Strokes are built in stroke coordinates: each event point goes
 * through motionEventToWorldTransform, then back through strokeToWorldTransform. Only what the pen
 * canvas calls, and the types the committed FinishedShapesView names (it is not used here: its
 * every-frame callback would keep a test's main looper from ever going idle).
 */
package androidx.ink.authoring

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import androidx.ink.authoring.internal.FinishedStroke
import androidx.ink.brush.Brush
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import kotlin.math.hypot

/** What a shape workflow draws finished shapes with. */
interface ShapeWorkflow

class InkShapeWorkflow(val completedShapeRenderer: CanvasStrokeRenderer) : ShapeWorkflow

/** A shape a view keeps on screen once it is finished. */
interface FinishedShape

/** Names one stroke from its start until the client removes it. */
class InProgressStrokeId

interface InProgressStrokesFinishedListener {
    fun onStrokesFinished(strokes: Map<InProgressStrokeId, Stroke>)
}

class InProgressStrokesView(context: Context) : View(context) {
    private val renderer = CanvasStrokeRenderer.create()
    private val finished = LinkedHashMap<InProgressStrokeId, FinishedStroke>()
    private val listeners = mutableListOf<InProgressStrokesFinishedListener>()
    private val live = LinkedHashMap<InProgressStrokeId, Live>()

    private class Live(val brush: Brush, val eventToStroke: Matrix, val strokeToView: Matrix, val downTime: Long) {
        val inputs = mutableListOf<StrokeInput>()
        var predicted: StrokeInput? = null
    }

    fun addFinishedStrokesListener(listener: InProgressStrokesFinishedListener) {
        listeners += listener
    }

    /** Nothing to prepare ahead here. */
    fun eagerInit() = Unit

    fun startStroke(
        event: MotionEvent, pointerId: Int, brush: Brush,
        motionEventToWorldTransform: Matrix, strokeToWorldTransform: Matrix,
    ): InProgressStrokeId {
        val worldToStroke = Matrix().also { strokeToWorldTransform.invert(it) }
        val eventToStroke = Matrix(motionEventToWorldTransform).apply { postConcat(worldToStroke) }
        val strokeToView = Matrix().also { eventToStroke.invert(it) }
        val id = InProgressStrokeId()
        live[id] = Live(brush, eventToStroke, strokeToView, event.eventTime).also { add(it, event, pointerId) }
        invalidate()
        return id
    }

    fun addToStroke(event: MotionEvent, pointerId: Int, strokeId: InProgressStrokeId, prediction: MotionEvent?) {
        val s = live[strokeId] ?: return
        add(s, event, pointerId)
        s.predicted = prediction?.let { point(s, it, 0, it.x, it.y, it.eventTime) }
        invalidate()
    }

    fun finishStroke(event: MotionEvent, pointerId: Int, strokeId: InProgressStrokeId) {
        val s = live.remove(strokeId) ?: return
        add(s, event, pointerId)
        val stroke = Stroke(s.brush, s.inputs.toList())
        finished[strokeId] = FinishedStroke(stroke, s.strokeToView)
        invalidate()
        listeners.toList().forEach { it.onStrokesFinished(mapOf(strokeId to stroke)) }
    }

    fun cancelStroke(strokeId: InProgressStrokeId, event: MotionEvent?) {
        if (live.remove(strokeId) != null) invalidate()
    }

    fun cancelUnfinishedStrokes() {
        live.clear()
        invalidate()
    }

    fun removeFinishedStrokes(strokeIds: Set<InProgressStrokeId>) {
        strokeIds.forEach { finished.remove(it) }
        invalidate()
    }

    /** Adds the pointer's past and current positions, leaving out points closer than the brush's epsilon. */
    private fun add(s: Live, event: MotionEvent, pointerId: Int) {
        val i = event.findPointerIndex(pointerId).takeIf { it >= 0 } ?: return
        for (h in 0 until event.historySize) {
            keep(s, point(s, event, i, event.getHistoricalX(i, h), event.getHistoricalY(i, h), event.getHistoricalEventTime(h)))
        }
        keep(s, point(s, event, i, event.getX(i), event.getY(i), event.eventTime))
    }

    private fun point(s: Live, event: MotionEvent, i: Int, x: Float, y: Float, time: Long): StrokeInput {
        val p = floatArrayOf(x, y).also(s.eventToStroke::mapPoints)
        return StrokeInput(p[0], p[1], time - s.downTime, event.getPressure(i))
    }

    private fun keep(s: Live, input: StrokeInput) {
        val last = s.inputs.lastOrNull()
        if (last == null || hypot(input.x - last.x, input.y - last.y) >= s.brush.epsilon) s.inputs += input
    }

    override fun onDraw(canvas: Canvas) {
        for (f in finished.values) draw(canvas, f.stroke, f.strokeToViewTransform)
        for (s in live.values) draw(canvas, Stroke(s.brush, s.inputs + listOfNotNull(s.predicted)), s.strokeToView)
    }

    private fun draw(canvas: Canvas, stroke: Stroke, strokeToView: Matrix) {
        val save = canvas.save()
        canvas.concat(strokeToView)
        renderer.draw(canvas, stroke, strokeToView)
        canvas.restoreToCount(save)
    }
}
