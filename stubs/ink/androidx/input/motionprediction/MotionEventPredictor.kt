/*
 * Stand-in for androidx.input:input-motionprediction (not served on Maven Central here): predicts
 * where the first pointer of a gesture will be one frame (16 ms) after the last recorded event, by
 * carrying on from the last two recorded positions at the same speed.
 */
package androidx.input.motionprediction

import android.view.MotionEvent
import android.view.View

class MotionEventPredictor private constructor() {
    private val times = LongArray(2)
    private val xs = FloatArray(2)
    private val ys = FloatArray(2)
    private var count = 0

    fun record(event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) count = 0
        times[0] = times[1]; xs[0] = xs[1]; ys[0] = ys[1]
        times[1] = event.eventTime; xs[1] = event.x; ys[1] = event.y
        count++
    }

    /** A move event at the predicted place, or null before two events or when no time passed between them. */
    fun predict(): MotionEvent? {
        if (count < 2) return null
        val dt = (times[1] - times[0]).toFloat()
        if (dt <= 0f) return null
        val k = FRAME_MS / dt
        val at = times[1] + FRAME_MS.toLong()
        return MotionEvent.obtain(at, at, MotionEvent.ACTION_MOVE, xs[1] + (xs[1] - xs[0]) * k, ys[1] + (ys[1] - ys[0]) * k, 0)
    }

    companion object {
        private const val FRAME_MS = 16f
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(view: View) = MotionEventPredictor()
    }
}
