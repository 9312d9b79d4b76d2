/*
 * Keeps a single ExoPlayer for chat audio and mirrors its status into a StateFlow that the UI
 * observes. toggle either acts on the track already loaded, or releases the old player through
 * stop and builds a fresh one that streams over OkHttp. Player listeners and a main-looper tick
 * loop both feed publish. publish copies the play, buffer, position and duration values into the
 * state. The key changes only in toggle and stop, so every other update keeps the loaded track's
 * identity.
 */
package app.renvatia.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide inline chat-audio playback — at most one track plays at a time, on a
 * dedicated ExoPlayer instance. Position is polled into [state] so a bubble can render
 * a tappable, draggable seek bar.
 */
object ChatAudio {
    /**
     * An immutable snapshot; publish swaps in a copy so collectors see each change.
     */
    data class State(
        /** Id of the loaded track; null = nothing loaded. */
        val key: String? = null,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        /** Playback position, ms. */
        val positionMs: Long = 0L,
        /** Track duration, ms — 0 until known. */
        val durationMs: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Null when nothing is loaded; the listeners compare against it to ignore events from a player
     * that has since been replaced.
     */
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Re-reads the player's live position/duration into [state] while one is loaded. */
    private val tick = object : Runnable {
        // Reschedules itself every 250 ms until player is null; a track end, an error or stop
        // removes it.
        override fun run() {
            val p = player ?: return
            publish(p)
            handler.postDelayed(this, 250L)
        }
    }

    /** Seek to [fraction] (0..1) of the current track. No-op with nothing loaded. */
    fun seekTo(fraction: Float) {
        val p = player ?: return
        val dur = p.duration
        // Before the track is prepared, duration is C.TIME_UNSET (negative) or zero, so seeking is
        // skipped. Example: fraction 0.25 on a 200000 ms track seeks to 50000 ms.
        if (dur <= 0) return
        val f = fraction.coerceIn(0f, 1f)
        p.seekTo((f * dur).toLong())
        publish(p)
    }

    /** Pause playback. */
    fun pause() {
        player?.pause()
        player?.let { publish(it) }
    }

    /**
     * Plays [uri] as the track [key]; for the already loaded track, toggles between
     * pause and play, restarting it when it has ended.
     */
    fun toggle(ctx: Context, key: String, uri: String) {
        val p = player
        // With the same key and a live player, the call acts on the current track instead of
        // reloading it.
        if (p != null && _state.value.key == key) {
            when {
                // An ended track does not restart on play alone, so it is rewound to 0 first.
                p.playbackState == Player.STATE_ENDED -> { p.seekTo(0); p.play() }
                p.playWhenReady -> p.pause()
                else -> p.play()
            }
            publish(p)
            // Restarts position polling, which the end or error listener may have removed.
            handler.post(tick)
            return
        }
        // Releases any previous player and resets state to empty before the new one is built.
        stop()
        val player = ExoPlayer.Builder(ctx.applicationContext)
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(
                    OkHttpDataSource.Factory(videoHttp(ctx.applicationContext, false)),
                    DefaultExtractorsFactory(),
                ),
            )
            // Start as soon as ~0.5s is buffered, so a tapped track plays almost immediately.
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 5_000,
                        /* maxBufferMs = */ 30_000,
                        /* bufferForPlaybackMs = */ 500,
                        /* bufferForPlaybackAfterRebufferMs = */ 1_000,
                    )
                    .build(),
            )
            .build().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // The identity check keeps a late callback from a replaced player from
                        // overwriting the new track's state.
                        if (ChatAudio.player === this@apply) {
                            publish(this@apply)
                            if (playbackState == Player.STATE_ENDED) handler.removeCallbacks(tick)
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (ChatAudio.player === this@apply) publish(this@apply)
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (ChatAudio.player === this@apply) {
                            Log.e("ChatAudio", "playback failed: ${error.message}", error)
                            publish(this@apply)
                            handler.removeCallbacks(tick)
                        }
                    }
                })
                // Stream the track straight from `uri`.
                setMediaItem(MediaItem.fromUri(uri))
                prepare()
                playWhenReady = true
            }
        // Assigned before state is set and tick is posted, since both tick and the listeners read
        // player.
        this.player = player
        // Marked as buffering until the first data arrives.
        _state.value = State(key = key, playing = true, buffering = true)
        handler.post(tick)
    }

    /**
     * playing is true while play is requested and the track has not ended. Negative positions and
     * unknown durations both become 0, matching State's conventions.
     */
    private fun publish(p: Player) {
        val s = _state.value
        _state.value = s.copy(
            playing = p.playWhenReady && p.playbackState != Player.STATE_ENDED,
            buffering = p.playbackState == Player.STATE_BUFFERING,
            positionMs = p.currentPosition.coerceAtLeast(0L),
            durationMs = p.duration.takeIf { it > 0 } ?: 0L,
        )
    }

    /** The view URL for a stored file, or [url] when there is no file id. */
    fun source(id: String?, url: String): String =
        id?.let { "https://app-host.example/api/files/$it/view?v=orig" } ?: url

    /**
     * Safe to call with nothing loaded: it only clears pending ticks and resets state to the empty
     * snapshot.
     */
    fun stop() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        _state.value = State()
    }
}
