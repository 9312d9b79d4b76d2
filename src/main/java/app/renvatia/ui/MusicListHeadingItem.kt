/*
 * Builds the music-list heading by turning the permission flags into nullable callbacks and
 * passing them to MusicListHeading. Rename copies the current category state into categoryMenu,
 * and move sets moveShownOpen to true.
 */
package app.renvatia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi

/** Heading item of the music list: the title, who shared it (when browsing
 *  shared music) and the optional rename and move-shown actions. */
internal class MusicListHeadingItem(
    private val title: String,
    private val sharedBrowse: Boolean,
    private val shown: List<MusicApi.Track>,
    private val canRename: Boolean,
    private val category: MutableState<String?>,
    private val canMoveShown: Boolean,
    private val categoryMenu: MutableState<String?>,
    private val moveShownOpen: MutableState<Boolean>,
) {
    /**
     * Only the first shown track is checked for the sharer, so an empty shown list leaves
     * sharedName null.
     */
    @Composable
    operator fun invoke(items: LazyItemScope) {
        // Shared music shows the sharer's name, or "@" + the sharer when the name is blank.
        val sharedName = if (sharedBrowse) shown.firstOrNull()?.let { track ->
            track.sharedName?.takeUnless { it.isBlank() } ?: ("@" + track.sharedFrom)
        } else null
        // category.value is read when the click happens, not when the heading is composed.
        val onRename: (() -> Unit)? = if (canRename) {
            { categoryMenu.value = category.value }
        } else {
            // Without rename permission, null is passed instead of a callback.
            null
        }
        // The label is built even when moving is not allowed; 12 shown tracks pass "12" as its
        // argument.
        val moveLabel = stringResource(R.string.mobile_playMoveShown, shown.size.toString())
        // This only sets the flag to true; nothing here sets it back.
        val onMove: (() -> Unit)? = if (canMoveShown) {
            { moveShownOpen.value = true }
        } else {
            null
        }
        // The heading receives null for each action that is not permitted.
        MusicListHeading(title, sharedName, onRename, moveLabel, onMove)
    }
}
