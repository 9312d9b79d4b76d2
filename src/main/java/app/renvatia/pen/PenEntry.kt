/*
 * The Pen tab's feature entry: the shelf of notebooks and the open notebook (PenNotesApp).
 */
package app.renvatia.pen

import androidx.compose.runtime.Composable
import app.renvatia.core.design.R
import app.renvatia.ui.FeatureEntry
import app.renvatia.ui.FeatureNav
import app.renvatia.ui.TabSpec

object PenEntry : FeatureEntry {
    override val tab = TabSpec(R.string.pen_title, R.drawable.nav_pen, 8, onBar = false)
    @Composable override fun Root(nav: FeatureNav) = PenNotesApp()
}
