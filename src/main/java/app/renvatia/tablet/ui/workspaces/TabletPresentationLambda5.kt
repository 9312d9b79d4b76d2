/*
 * Routes a one-argument call on classId to TabletPresentation, passing list along with the cast
 * argument.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope

class TabletPresentationLambda5(
    @JvmField val list: List<*>,
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> TabletPresentation.itemsLambda(list, p1 as LazyStaggeredGridScope)
            else -> TabletPresentation.countLambda(p1 as Int, list)
        }
    }
}
