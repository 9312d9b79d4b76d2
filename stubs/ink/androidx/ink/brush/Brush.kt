/*
 * Stand-in for androidx.ink's Brush (androidx.ink is not served on Maven Central here): the colour
 * (ARGB) and width, in stroke units, that a stroke is drawn with, and the distance (epsilon) below
 * which two input points count as one. Only what the pen canvas calls.
 */
package androidx.ink.brush

class Brush(val colorIntArgb: Int, val size: Float, val epsilon: Float) {
    init {
        require(size > 0f && size.isFinite()) { "size must be positive: $size" }
    }

    fun copyWithColorIntArgb(colorIntArgb: Int) = Brush(colorIntArgb, size, epsilon)
}
