/*
 * Stand-in for androidx.ink's internal FinishedStroke (androidx.ink is not served on Maven Central
 * here): a finished stroke and the transform from its coordinates to the view's, as the committed
 * FinishedShapesView draws it.
 */
package androidx.ink.authoring.internal

import android.graphics.Matrix
import androidx.ink.strokes.Stroke

internal class FinishedStroke(val stroke: Stroke, val strokeToViewTransform: Matrix)
