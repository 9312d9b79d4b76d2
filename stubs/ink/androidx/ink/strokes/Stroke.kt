/*
 * Stand-in for androidx.ink's strokes (androidx.ink is not served on Maven Central here): a stroke
 * is the input points it was drawn from and the brush that draws them; its shape is the outline
 * those points sweep at the brush's width, for hit tests. Only what the pen canvas calls.
 */
package androidx.ink.strokes

import androidx.ink.brush.Brush
import androidx.ink.geometry.PartitionedMesh

/** One input point in stroke coordinates, [elapsedTimeMillis] after the stroke began. */
class StrokeInput(val x: Float, val y: Float, val elapsedTimeMillis: Long, val pressure: Float)

class Stroke(val brush: Brush, val inputs: List<StrokeInput>) {
    /** The swept outline: the points joined at the brush's width. */
    val shape: PartitionedMesh by lazy { PartitionedMesh(inputs.map { it.x to it.y }, brush.size / 2f) }

    fun copy(brush: Brush) = Stroke(brush, inputs)
}
