/*
 * Scales the kit's text sizes for the widget's size plan.
 */
package app.renvatia.widget

import androidx.compose.ui.unit.TextUnit

/** This size times [k]; k = 1.2 turns 12.sp into 14.4.sp. */
internal fun TextUnit.scaled(k: Float): TextUnit = this * k
