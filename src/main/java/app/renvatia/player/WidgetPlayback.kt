/*
 * Keeps at most one snapshot of a Media3 player in a state flow and gates widget commands on it.
 * publish rebuilds the snapshot from the live player, and set stores it and notifies only when it
 * differs. control reads the same snapshot through visibleFor and checks it against the caller's
 * expected owner and media id and the player's live item before touching the player. The snapshot
 * is a single process-wide value, so the latest publish or clear replaces whatever any owner
 * stored before.
 */
package app.renvatia.player

import androidx.media3.common.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory holder for the widget's snapshot of the current player, scoped by the
 * player's owner id so commands are only routed to the player that published it.
 */
object WidgetPlayback {

    /**
     * A snapshot of the player, keyed by the player's owner id plus the current media id
     * so a command can verify it still targets the right item and owner.
     */
    data class Snapshot(
        val owner: String,
        val id: String,
        val title: String,
        val playing: Boolean,
        val hasNext: Boolean,
    )

    enum class Command { Toggle, Next, Stop }

    private val mutable = MutableStateFlow<Snapshot?>(null)
    // Invoked synchronously after each actual state change in set().
    @Volatile
    var onChanged: (() -> Unit)? = null

    private fun set(snapshot: Snapshot?) {
        // Data class equality compares all five fields, so republishing an identical state neither
        // emits on the flow nor calls onChanged.
        if (mutable.value == snapshot) return
        mutable.value = snapshot
        onChanged?.invoke()
    }
    val state: StateFlow<Snapshot?> = mutable

    /**
     * Publishes the player's current item for the given owner id: a missing owner, missing
     * item or empty timeline clears the snapshot instead.
     */
    fun publish(player: Player, owner: String?) {
        val item = player.currentMediaItem
        // An empty timeline clears the snapshot even when currentMediaItem is still non-null.
        if (owner.isNullOrBlank() || item == null || item.mediaId.isBlank() || player.mediaItemCount == 0) {
            set(null)
            return
        }
        set(
            Snapshot(
                owner = owner,
                id = item.mediaId,
                title = player.mediaMetadata.title?.toString().orEmpty(),
                playing = player.playWhenReady && player.playbackState != Player.STATE_ENDED,
                hasNext = player.hasNextMediaItem(),
            ),
        )
    }

    /** Clears the snapshot. */
    fun clear() = set(null)

    /**
     * Applies one command against the player snapshot. Requires the caller's owner id,
     * visibility, and matching player owner + current item id before issuing.
     */
    fun control(
        player: Player,
        owner: String?,
        visible: Boolean,
        expectedOwner: String,
        expectedId: String,
        command: Command,
    ): Boolean {
        val target = visibleFor(owner, visible) ?: return false
        // The snapshot can lag behind the player, so the live current item is checked too: a
        // command aimed at item "a" fails once the player has moved to "b", even before the next
        // publish.
        if (target.owner != expectedOwner || target.id != expectedId ||
            (player.currentMediaItem?.mediaId != expectedId) || player.mediaItemCount == 0
        ) {
            return false
        }
        return when (command) {
            Command.Toggle -> {
                // The pause branch uses the same test publish uses for playing, so the widget's
                // shown state and the toggle's action agree.
                if (!player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) false
                else if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
                    player.pause(); true
                } else {
                    // Calling play on an ended player would not restart it, so it first seeks to
                    // the default position. Without that command the toggle fails and the player
                    // is left unchanged.
                    if (player.playbackState == Player.STATE_ENDED) {
                        if (!player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) return false
                        player.seekToDefaultPosition()
                    }
                    // An idle player, such as one left after Stop, is prepared before play when
                    // the player allows it.
                    if (player.playbackState == Player.STATE_IDLE &&
                        player.isCommandAvailable(Player.COMMAND_PREPARE)
                    ) {
                        player.prepare()
                    }
                    player.play(); true
                }
            }
            Command.Next -> {
                if (player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) &&
                    player.hasNextMediaItem()
                ) {
                    player.seekToNextMediaItem(); true
                } else false
            }
            Command.Stop -> {
                if (player.isCommandAvailable(Player.COMMAND_STOP) &&
                    player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                ) {
                    // Stop also needs the change-media-items command because it empties the
                    // playlist. A later publish then sees zero items and clears the snapshot.
                    player.stop()
                    player.clearMediaItems()
                    true
                } else false
            }
        }
    }

    /**
     * Returns the current snapshot only when it is visible and belongs to [owner].
     */
    fun visibleFor(owner: String?, playing: Boolean): Snapshot? {
        val snapshot = mutable.value
        // A null snapshot, a false flag, a null owner or an owner mismatch each yield null, which
        // makes control return false.
        return if (snapshot == null || !playing || owner == null || snapshot.owner != owner) null
        else snapshot
    }
}
