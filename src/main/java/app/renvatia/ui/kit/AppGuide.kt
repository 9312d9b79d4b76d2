package app.renvatia.ui.kit

import androidx.annotation.DrawableRes

/**
 * A friendly in-app walkthrough: a title, a short intro, plain-language steps,
 * an optional tip and an optional illustration.
 */
data class AppGuide(
    val title: String,
    /** One short line under the title. */
    val intro: String,
    /** Plain-language steps, in order. */
    val steps: List<String>,
    /** Optional tip. */
    val tip: String? = null,
    /** Optional illustration drawable. */
    @DrawableRes val art: Int? = null,
)
