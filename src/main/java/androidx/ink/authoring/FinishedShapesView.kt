/*
 * Draws finished strokes and keeps a frame time current for animated rendering. While the view is
 * attached, a Choreographer callback reposts itself every frame, records that frame's time in
 * milliseconds and invalidates the view. onDraw then passes that time to the workflow's completed
 * shape renderer for each stroke, in insertion order.
 */
package androidx.ink.authoring

import android.content.Context
import android.graphics.Canvas
import android.view.Choreographer
import android.view.View
import androidx.ink.authoring.internal.FinishedStroke

/**
 * This [View] draws the finished strokes with the completed shape renderer of the attached
 * [ShapeWorkflow], and requests a new frame on every frame while attached for the sake of
 * animations.
 */
internal class FinishedShapesView(context: Context, @JvmField val shapeWorkflow: ShapeWorkflow) :
  View(context) {

  /** Tracks attached [FinishedShape]s to their latest state. */
  @JvmField
  val finishedStrokes = LinkedHashMap<FinishedShape, FinishedStroke>()

  /**
   * Time in milliseconds of the latest frame delivered by the `Choreographer`. This updates to a
   * current time on every frame for the sake of animations; and will have no meaningful value if
   * [isAttachedToWindow] is false.
   */
  @JvmField
  var animationFrameElapsedTimeMillis: Long = 0

  /**
   * The callback reposts itself only while attached, so the loop started in onAttachedToWindow
   * ends once the view leaves the window.
   */
  @JvmField
  val choreographerCallback: Choreographer.FrameCallback =
    Choreographer.FrameCallback { frameTimeNanos ->
      animationFrameElapsedTimeMillis = frameTimeNanos / NANOS_PER_MILLI
      invalidate()

      if (isAttachedToWindow) {
        Choreographer.getInstance().postFrameCallback(choreographerCallback)
      }
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Choreographer.getInstance().postFrameCallback(choreographerCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(choreographerCallback)
  }

  override fun onDraw(canvas: Canvas) {
    // Draw the FinishedShapes.
    val shapeRenderer = (shapeWorkflow as InkShapeWorkflow).completedShapeRenderer
    for ((_, finishedStroke) in finishedStrokes) {
      // Saving before concat and restoring in finally keeps one stroke's transform from carrying
      // into the next, even if draw throws.
      val save = canvas.save()
      canvas.concat(finishedStroke.strokeToViewTransform)
      try {
        shapeRenderer.draw(
          canvas,
          finishedStroke.stroke,
          finishedStroke.strokeToViewTransform,
          animationFrameElapsedTimeMillis
        )
      } finally {
        canvas.restoreToCount(save)
      }
    }
  }
}

/**
 * The callback uses integer division, which truncates: a frame at 2_500_000 ns is recorded as 2
 * ms.
 */
private const val NANOS_PER_MILLI = 1_000_000L
