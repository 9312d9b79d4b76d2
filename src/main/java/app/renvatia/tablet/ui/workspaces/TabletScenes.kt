/*
 * Maps an optional seed string, or else a day number, to a stable index shared by two equally
 * sized drawable arrays.
 */
package app.renvatia.tablet.ui.workspaces

import app.renvatia.tablet.R

import java.time.LocalDate

/** Deterministic scene choices for the tablet shell, keyed by a seed or the day of year. */
object TabletScenes {
    /**
     * portrait and landscape are parallel, ten entries each. index reduces modulo portrait.size,
     * so landscape needs at least as many entries.
     */
    val portrait = intArrayOf(
        R.drawable.tablet_np_portrait_01, R.drawable.tablet_np_portrait_02,
        R.drawable.tablet_np_portrait_03, R.drawable.tablet_np_portrait_04, R.drawable.tablet_np_portrait_05,
        R.drawable.tablet_np_portrait_06, R.drawable.tablet_np_portrait_07, R.drawable.tablet_np_portrait_08,
        R.drawable.tablet_np_portrait_09, R.drawable.tablet_np_portrait_10,
    )
    val landscape = intArrayOf(
        R.drawable.tablet_np_landscape_01, R.drawable.tablet_np_landscape_02,
        R.drawable.tablet_np_landscape_03, R.drawable.tablet_np_landscape_04, R.drawable.tablet_np_landscape_05,
        R.drawable.tablet_np_landscape_06, R.drawable.tablet_np_landscape_07, R.drawable.tablet_np_landscape_08,
        R.drawable.tablet_np_landscape_09, R.drawable.tablet_np_landscape_10,
    )

    /**
     * A null seed uses the fallback, which defaults to today's day of year. For example, day 45
     * gives 45 % 10 = 5.
     */
    fun index(seed: String?, fallback: Int = LocalDate.now().dayOfYear): Int = seed?.let {
        // This is a rolling hash, h * 31 + char, masked to 32 unsigned bits after each step so it
        // stays non-negative. For example, "ab" gives 97, then 97*31+98 = 3105, and 3105 % 10 = 5.
        // An empty seed gives 0.
        it.fold(0L) { a, c -> (a * 31 + c.code) and 0xffffffffL } % portrait.size
    }?.toInt() ?: fallback % portrait.size
}
