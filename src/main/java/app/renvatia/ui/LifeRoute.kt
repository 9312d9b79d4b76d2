/*
 * Life screen destinations: the years list, a single year, a post editor and a shelf.
 */
package app.renvatia.ui

import app.renvatia.net.LifeApi

internal sealed class LifeRoute {
    object Years : LifeRoute()
    data class Year(val age: Int) : LifeRoute()
    data class Edit(val post: LifeApi.Post?, val category: String, val age: Int?) : LifeRoute()
    data class Shelf(val postId: String, val age: Int?) : LifeRoute()
}
