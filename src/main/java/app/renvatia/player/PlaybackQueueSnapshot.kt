/*
 * Lists the controller's queue in playing order with a key per entry that stays the same while the
 * item stays in the queue, so queue edits can name an entry even after other entries moved. Keys
 * follow the MediaItem instances of the timeline; an item that left the queue loses its key.
 */
package app.renvatia.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import java.util.IdentityHashMap

/** Builds Music.QueueEntry lists with stable keys. Used on the main thread only. */
internal class PlaybackQueueSnapshot {
    private var keys = IdentityHashMap<MediaItem, Long>()
    private var nextKey = 1L

    /** The entries in playing order: the shuffle order when [shuffle] is on, else timeline order. */
    fun read(timeline: Timeline, shuffle: Boolean, itemAt: (Int) -> MediaItem): List<Music.QueueEntry> {
        val order = ArrayList<Int>(timeline.windowCount)
        var index = timeline.getFirstWindowIndex(shuffle)
        while (index != C.INDEX_UNSET) {
            order.add(index)
            index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, shuffle)
        }
        val kept = IdentityHashMap<MediaItem, Long>()
        val entries = order.map { i ->
            val item = itemAt(i)
            val key = kept[item] ?: keys[item] ?: nextKey++
            kept[item] = key
            Music.QueueEntry(key, i, item)
        }
        keys = kept
        return entries
    }
}
