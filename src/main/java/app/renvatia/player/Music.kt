/*
 * Keeps one MediaController connection to PlayerService for the whole process and turns its player
 * events into Compose state that the UI can read. connect builds the controller asynchronously on
 * the main thread and holds callers' callbacks until the build finishes. It then registers a
 * listener that calls refresh on every relevant event and bumps queueVersion whenever the timeline
 * changes. play, playNext and addToQueue go through connect, so they can start a connection; the
 * other commands act on the current controller and do nothing when there is none. Queue edits find
 * entries by the key each QueueEntry carries and resolve them to timeline indexes when called.
 */
package app.renvatia.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.renvatia.net.ApiCache
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Owns the process-wide MediaController connection and mirrors its state into the observable
 *  [now]/[queueVersion] snapshots. */
@OptIn(UnstableApi::class)
object Music {
  /**
   * Snapshot of playback for the UI; refresh clamps positionMs and durationMs to at least 0, and
   * index and count come straight from the controller's timeline.
   */
  data class Now(val id: String?, val title: String, val artist: String?, val coverUrl: String?, val playing: Boolean, val positionMs: Long, val durationMs: Long, val shuffle: Boolean, val repeat: Int, val index: Int, val count: Int, val loading: Boolean = false, val failed: Boolean = false)

  /**
   * Published whenever there is no controller, so observers see an empty, paused state rather than
   * stale data.
   */
  val idle = Now(null, "", null, null, false, 0, 0, false, 0, 0, 0)
  /**
   * With neverEqualPolicy every write counts as a change, so each refresh notifies observers even
   * when the new Now equals the previous one.
   */
  private val state = mutableStateOf(idle, neverEqualPolicy())
  val now: State<Now> get() = state

  /**
   * Incremented on every timeline change and on each new connection; observers watch it to know
   * when to call queueSnapshot again.
   */
  private val queueChange = mutableIntStateOf(0)
  val queueVersion: State<Int> get() = queueChange

  private val queueSnapshot = PlaybackQueueSnapshot()

  // Remaining sleep-timer minutes, or null when no timer is set.
  var sleepMinutes: Int? by mutableStateOf<Int?>(null, neverEqualPolicy())
    /**
     * Only setSleepTimer writes this.
     */
    private set

  /**
   * Read by commands from any thread; written on the main thread by the connect callback and
   * onDisconnected.
   */
  @Volatile private var controller: MediaController? = null
  /**
   * Non-null while a build is in flight, so a second connect adds its callback instead of starting
   * another build.
   */
  private var connecting: ListenableFuture<MediaController>? = null
  private var sleepJob: Job? = null
  private val main = Handler(Looper.getMainLooper())
  // onReady callbacks waiting for an in-flight connection.
  private val readyWaiters = ArrayList<(MediaController) -> Unit>()

  /** Connect (once) to the process-local [PlayerService], then run [onReady] with the controller on the main
   *  thread. Calls made while a connection is in flight are queued and run once it connects. */
  fun connect(ctx: Context, onReady: (MediaController) -> Unit = {}) {
    // Reposts to the main thread so readyWaiters and connecting are only ever touched there.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post { connect(ctx.applicationContext, onReady) }
      return
    }
    // A controller that exists but is no longer connected falls through and triggers a fresh
    // build.
    controller?.let {
      if (it.isConnected) {
        onReady(it)
        return
      }
    }
    // The callback is queued before the in-flight check, so a caller arriving mid-build is served
    // by that build.
    readyWaiters.add(onReady)
    if (connecting != null) return
    val token = SessionToken(ctx.applicationContext, ComponentName(ctx.applicationContext, PlayerService::class.java))
    val future = MediaController.Builder(ctx.applicationContext, token).setListener(object : MediaController.Listener {
      override fun onDisconnected(controller: MediaController) {
        // Clearing the field makes the next connect rebuild, and refresh publishes idle.
        Music.controller = null
        refresh()
      }
    }).buildAsync()
    connecting = future
    future.addListener({
      connecting = null
      // The waiters are taken before the result is checked, so if the build fails or the
      // controller is not connected they are dropped and never run.
      val waiters = readyWaiters.toList().also { readyWaiters.clear() }
      val c = runCatching { future.get() }.getOrNull() ?: return@addListener
      if (!c.isConnected) {
        c.release()
        return@addListener
      }
      controller = c
      c.addListener(object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) = refresh()
        override fun onMediaMetadataChanged(metadata: MediaMetadata) = refresh()
        override fun onIsPlayingChanged(isPlaying: Boolean) = refresh()
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = refresh()
        override fun onRepeatModeChanged(repeatMode: Int) = refresh()
        override fun onPlaybackStateChanged(playbackState: Int) = refresh()         // STATE_BUFFERING → loading
        override fun onPlayerError(error: PlaybackException) = refresh()            // → failed
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) = refresh()
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
          // The queue may have changed, so the version is bumped before the state refresh.
          queueChange.intValue++
          refresh()
        }
      })
      // A new controller may already hold a queue, so observers are told to re-read it.
      queueChange.intValue++
      refresh()
      // Callbacks run only after controller is set and now is refreshed, so commands inside them
      // see the live controller.
      waiters.forEach { it(c) }
    }, ContextCompat.getMainExecutor(ctx.applicationContext))
  }

  /** Insert directly after the current song. */
  fun playNext(ctx: Context, item: MediaItem) = connect(ctx) { c ->
    c.addMediaItem((c.currentMediaItemIndex + 1).coerceAtMost(c.mediaItemCount), item)
  }

  /** Append to the end without interrupting the current song. */
  fun addToQueue(ctx: Context, item: MediaItem) = connect(ctx) { c ->
    c.addMediaItem(item)
    // Starts playback only when the queue was empty before this add, so a count of 1 means this
    // item is the only one.
    if (c.mediaItemCount == 1) { c.prepare(); c.play() }
  }

  /** Builds a playable item; [id] is also used as its cache key. */
  fun item(id: String, url: String, title: String, artist: String?, albumTitle: String?, artworkUrl: String?) = MediaItem.Builder()
    .setMediaId(id).setUri(url).setCustomCacheKey(id)
    .setMediaMetadata(
      MediaMetadata.Builder().setTitle(title).setArtist(artist).setAlbumTitle(albumTitle)
        .setArtworkUri(artworkUrl?.let(Uri::parse))
        .build()
    ).build()

  /**
   * Example offline: items a,b,c,d with startIndex 2 and only a and d downloaded keeps a and d;
   * the first kept original index at or after 2 is d's 3, so play starts at d. If only a were
   * downloaded, no match gives -1, which falls back to 0.
   */
  fun play(ctx: Context, items: List<MediaItem>, startIndex: Int = 0) {
    connect(ctx) { c ->
      // Offline: keep only downloaded tracks (if there are any), played from their device copies, and start from
      // the first one at or after startIndex.
      val (playable, index) =
        if (ApiCache.online(ctx)) items to startIndex
        else {
          val kept = items.withIndex().filter { Offline.isDownloaded(it.value.mediaId) }
          if (kept.isEmpty()) items to startIndex
          else kept.map { Offline.local(ctx, it.value) } to (kept.indexOfFirst { it.index >= startIndex }.takeIf { it >= 0 } ?: 0)
        }
      // Keeps the start index inside the list; for an empty list the upper bound becomes 0.
      c.setMediaItems(playable, index.coerceIn(0, (playable.size - 1).coerceAtLeast(0)), 0L)
      c.prepare(); c.play()
    }
  }

  /** Re-order one queue entry: shift it by [delta], clamped. Ignored while shuffled. */
  fun moveQueueEntry(key: Long, delta: Int) {
    // Works only on an existing controller and never connects.
    val c = controller ?: return
    if (c.shuffleModeEnabled) return
    // Example: the entry at index 0 with delta -1 clamps to 0, so no move is issued.
    queueSnapshot().find { it.key == key }?.let { e ->
      val to = (e.timelineIndex + delta).coerceIn(0, (c.mediaItemCount - 1).coerceAtLeast(0))
      if (to != e.timelineIndex) c.moveMediaItem(e.timelineIndex, to)
    }
  }

  /** Move one queue entry to play right after the item at timeline index [current]. */
  fun moveQueueItemAfterCurrent(current: Int, key: Long) {
    val c = controller ?: return
    val e = queueSnapshot().find { it.key == key } ?: return
    if (e.timelineIndex == current) return
    // Taking out an entry before the current one shifts the current one down by one.
    val to = (if (e.timelineIndex < current) current else current + 1).coerceIn(0, (c.mediaItemCount - 1).coerceAtLeast(0))
    if (to != e.timelineIndex) c.moveMediaItem(e.timelineIndex, to)
  }

  /** Remove one queue entry. */
  fun remove(key: Long) {
    // Unknown keys are ignored.
    val entry = queueSnapshot().find { it.key == key } ?: return
    controller?.removeMediaItem(entry.timelineIndex)
  }

  /** The controller's items in timeline order. */
  fun queue(): List<MediaItem> {
    val c = controller ?: return emptyList()
    // Raw timeline order, ignoring shuffle, unlike queueSnapshot.
    return (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
  }

  /** One queue entry with its position in the controller's timeline. */
  data class QueueEntry(val key: Long, val timelineIndex: Int, val item: MediaItem)

  fun queueSnapshot(): List<QueueEntry> {
    val c = controller ?: return emptyList()
    /**
     * The shuffle flag is passed so the snapshot can reflect the playing order.
     */
    return queueSnapshot.read(c.currentTimeline, c.shuffleModeEnabled, c::getMediaItemAt)
  }

  /** Jump to timeline position [q]. */
  fun selectIndex(q: Int) {
    // q is a timeline index, and playback restarts at 0 ms of that item.
    controller?.seekTo(q, 0L)
  }

  fun refresh() {
    val c = controller
    // Without a controller the idle value is published.
    if (c == null) { state.value = idle; return }
    val md = c.mediaMetadata
    val mediaId = c.currentMediaItem?.mediaId
    // loading while buffering; failed while the player reports an error.
    state.value = Now(
      mediaId, md.title?.toString() ?: "", md.artist?.toString(), md.artworkUri?.toString(),
      c.isPlaying, c.currentPosition.coerceAtLeast(0), c.duration.coerceAtLeast(0), c.shuffleModeEnabled,
      c.repeatMode, c.currentMediaItemIndex, c.mediaItemCount,
      loading = c.playbackState == Player.STATE_BUFFERING,
      failed = c.playerError != null,
    )
  }

  fun toggle() {
    val c = controller ?: return
    // Calls prepare first when idle, for example after stop or a player error, because play alone
    // would not load the media.
    if (c.isPlaying) c.pause() else { if (c.playbackState == Player.STATE_IDLE) c.prepare(); c.play() }
  }
  fun next() { controller?.seekToNextMediaItem() }
  fun previous() {
    val c = controller ?: return
    // More than 3 seconds in restarts the current song; otherwise it moves to the previous item.
    if (c.currentPosition > 3000) c.seekTo(0) else c.seekToPreviousMediaItem()
  }
  fun seekTo(ms: Long) { controller?.seekTo(ms) }
  fun toggleShuffle() {
    val c = controller ?: return
    c.shuffleModeEnabled = !c.shuffleModeEnabled
  }
  fun setShuffle(enabled: Boolean) { controller?.shuffleModeEnabled = enabled }
  fun cycleRepeat() {
    val c = controller ?: return
    // Cycles OFF, ALL, ONE, then back to OFF; any other value resets to OFF.
    c.repeatMode = when (c.repeatMode) { Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL; Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF }
  }
  fun stop() {
    // Refreshes immediately so the cleared queue shows at once.
    controller?.let { it.stop(); it.clearMediaItems() }
    refresh()
  }

  /** Sleep timer. minutes != null: counts down on the main dispatcher and then pauses playback; a new call
   *  replaces the pending timer; null cancels. The remaining minutes are exposed via [sleepMinutes]. */
  fun setSleepTimer(minutes: Int?) {
    // Any pending timer is cancelled first, so only one countdown runs at a time.
    sleepJob?.cancel()
    sleepMinutes = minutes
    if (minutes == null) return
    // Example: 3 publishes 2, 1 and 0 at one-minute steps, then pauses and clears. A value of 0 or
    // less skips the loop and pauses immediately.
    sleepJob = CoroutineScope(Dispatchers.Main).launch {
      var left: Int = minutes
      while (left > 0) {
        delay(60_000L)
        left--
        sleepMinutes = left
      }
      // Pauses rather than stops, so the queue and position are kept.
      controller?.pause()
      sleepMinutes = null
    }
  }
}
