package app.renvatia.ui

import androidx.compose.ui.graphics.Color

/**
 * Surface palette for the rider dashboard: page and card tones, a panel tone set with its own
 * ink, accents, status colors, borders and a shadow tint.
 */
data class RiderDashboardPalette(
    /** Page background. */
    val page: Color,
    /** Card surface. */
    val surface: Color,
    /** Card-on-card surface, for nested rows. */
    val raised: Color,
    /** Primary ink. */
    val ink: Color,
    /** Muted ink — labels and secondary text. */
    val muted: Color,
    /** Panel surface. */
    val panel: Color,
    /** Raised panel face. */
    val panelRaised: Color,
    /** Ink that reads on a panel surface. */
    val panelInk: Color,
    /** Muted ink on a panel surface. */
    val panelMuted: Color,
    /** Primary accent. */
    val accent: Color,
    /** Alternate accent. */
    val accentAlt: Color,
    /** Caution / warning color. */
    val caution: Color,
    /** Danger color. */
    val danger: Color,
    /** Card border on the page surface. */
    val border: Color,
    /** Card border on a panel surface. */
    val panelBorder: Color,
    /** Shadow tint. */
    val shadow: Color,
    /** Whether this is the terminal-style palette. */
    val terminal: Boolean,
)
