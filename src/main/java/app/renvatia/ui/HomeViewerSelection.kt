/*
 * Holds viewer entries, start index and zone; selected indexes entries by initialPage.
 */
package app.renvatia.ui

import app.renvatia.net.HomeApi
import java.time.ZoneId

data class HomeViewerSelection(
    val entries: List<HomeApi.Entry>,
    val initialPage: Int,
    val zone: ZoneId,
) {
    val selected: HomeApi.Entry
        get() = entries[initialPage]
}
