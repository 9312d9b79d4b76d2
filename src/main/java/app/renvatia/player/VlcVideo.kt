/*
 * Plays a video source through a LibVLC MediaPlayer behind the shared VideoController interface.
 * Construction builds the LibVLC instance and player, registers the noisy-audio receiver and loads
 * the media, with http and https addresses rerouted through VideoByteBridge instances. Player
 * events set the loading, done and error flags, apply any pending start position and retry saved
 * track choices. The requested, done and initialSeek fields are shared by play, seek, chapter and
 * position, and close must run last to release the receiver, player, LibVLC instance, bridges and
 * audio focus.
 */
package app.renvatia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import androidx.core.content.ContextCompat
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/** VLC playback behind the shared video seam. */
internal class VlcVideo(
    private val ctx: Context,
    source: VideoSource,
    hwDecode: Boolean = true,
    caching: Float = 1f,
    tracks: VlcTracks? = null,
) : VideoController {
    private val log = VideoDiagnostics(ctx, "VLC", source)
    private val vlc = LibVLC(ctx, newVlcOptions(caching))
    val player = MediaPlayer(vlc)
    private val bridges = mutableListOf<VideoByteBridge>()
    private var requested = false
    private var done = false
    private var error = false
    private var loading = false
    private var equalizer: MediaPlayer.Equalizer? = null
    /**
     * A resume position is kept only when positive; while this is non-null, position reports it
     * instead of the player's time.
     */
    private var initialSeek: Long? = source.resumeMs.takeIf { it > 0L }
    /**
     * Saved track ids to re-apply; each is cleared only after the player accepts it, so
     * restoreTracks keeps retrying on later events.
     */
    private var restoreAudio: Int? = tracks?.audio
    private var restoreSubtitles: Int? = tracks?.subtitles
    private var restoreVideo: Int? = tracks?.video
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val noisy = object : BroadcastReceiver() {
        // Pauses when audio output becomes noisy, such as when headphones are unplugged.
        override fun onReceive(context: Context, intent: Intent) = pause()
    }
    private val focus = AudioManager.OnAudioFocusChangeListener { change ->
        log.write("audio-focus=$change"); if (change < 0) pause()
    }

    init {
        val audioOutput = player.setAudioOutput("android_audiotrack")
        val stereo = player.setAudioOutputDevice("stereo")
        player.setVolume(100)
        log.write("native=${LibVLC.version()} audio-output=android_audiotrack accepted=$audioOutput stereo=$stereo")

        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    loading = false
                    // The pending seek is applied once playback actually starts and then cleared,
                    // so later Playing events, such as resuming after a pause, do not jump back.
                    initialSeek?.let { player.setTime(it); initialSeek = null }
                    log.audio(
                        "playing audioTracks=${player.audioTracksCount} " +
                            "selected=${player.audioTrack} volume=${player.volume}"
                    )
                    restoreTracks()
                }
                // Buffering reports a percentage; anything below 100 counts as loading.
                MediaPlayer.Event.Buffering -> loading = event.buffering < 100f
                // done stays set until play, seek or chapter clears it.
                MediaPlayer.Event.EndReached -> done = true
                MediaPlayer.Event.EncounteredError -> {
                    error = true
                    log.write("encountered-error")
                }
                MediaPlayer.Event.ESAdded,
                MediaPlayer.Event.ESSelected -> {
                    log.write(
                        "track-event=${event.type} type=${event.esChangedType} id=${event.esChangedID} " +
                            "audioTracks=${player.audioTracksCount} selected=${player.audioTrack}"
                    )
                    restoreTracks()
                }
            }
        }
        ContextCompat.registerReceiver(
            ctx,
            noisy,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Once the player has the media, the local reference is released.
        val media = Media(vlc, Uri.parse(resolve(source, source.uri)))
        media.setHWDecoderEnabled(hwDecode, false)
        source.subtitles.forEach { subtitle ->
            media.addSlave(IMedia.Slave(IMedia.Slave.Type.Subtitle, 2, resolve(source, subtitle.uri)))
        }
        player.media = media
        media.release()
    }

    private fun resolve(source: VideoSource, value: String): String {
        val scheme = Uri.parse(value).scheme
        // Only http and https addresses are wrapped; every wrapped address adds a bridge that
        // close() shuts.
        if (scheme !in listOf("https", "http")) return value
        return VideoByteBridge(videoHttp(ctx, source.private), value).also(bridges::add).uri
    }

    // Re-applies the saved track choices once the player reports matching tracks.
    private fun restoreTracks() {
        restoreAudio?.let { wanted ->
            if ((wanted >= 0 || !player.isPlaying) && (player.audioTracks ?: emptyArray()).none { it.id == wanted }) {
                return@let
            }
            if (player.setAudioTrack(wanted)) restoreAudio = null
        }
        restoreSubtitles?.let { wanted ->
            if ((wanted >= 0 || !player.isPlaying) && (player.spuTracks ?: emptyArray()).none { it.id == wanted }) {
                return@let
            }
            if (player.setSpuTrack(wanted)) restoreSubtitles = null
        }
        restoreVideo?.let { wanted ->
            if (wanted >= 0 && (player.videoTracks ?: emptyArray()).any { it.id == wanted }) {
                if (player.setVideoTrack(wanted)) restoreVideo = null
            }
        }
    }

    fun attach(layout: VLCVideoLayout) = player.attachViews(layout, null, false, true)
    /**
     * libVLC takes delays in microseconds, so the value is scaled by 1000; for example, 250
     * becomes 250000.
     */
    fun audioDelay(delay: Long) { player.setAudioDelay(delay * 1000) }
    /**
     * Jumping to a chapter clears the ended flag, so a finished video can continue.
     */
    fun chapter(index: Int) { done = false; player.chapter = index }
    fun chapters(): List<VideoChapter> {
        // A negative title index falls back to title 0.
        val title = player.getTitle().let { if (it < 0) 0 else it }
        return (player.getChapters(title) ?: emptyArray()).mapIndexed { index, value ->
            VideoChapter(index, value.name, value.timeOffset, index == player.chapter)
        }
    }
    override fun close() {
        log.write("release at=${position}")
        // Wrapped in runCatching because unregistering a receiver that is not registered throws.
        runCatching { ctx.unregisterReceiver(noisy) }
        player.stop()
        player.detachViews()
        // The player is released before the LibVLC instance it was created from.
        player.release()
        vlc.release()
        bridges.forEach(VideoByteBridge::close)
        audio?.abandonAudioFocus(focus)
    }

    /** null resets the equalizer. */
    fun equalize(settings: VideoEqualizer?) {
        // A null argument removes the equalizer and drops the cached one, so the next call creates
        // a fresh instance.
        if (settings == null) {
            player.setEqualizer(null)
            equalizer = null
            return
        }
        val eq = equalizer ?: MediaPlayer.Equalizer.create().also { equalizer = it }
        // Pre-amp and band gains are clamped to ±20; for example, 25 becomes 20. Bands are matched
        // by list position.
        eq.setPreAmp(settings.preamp.coerceIn(-20f, 20f))
        settings.bands.forEachIndexed { i, hz -> eq.setAmp(i, hz.coerceIn(-20f, 20f)) }
        player.setEqualizer(eq)
    }
    fun equalizerFrequencies() =
        (0 until MediaPlayer.Equalizer.getBandCount()).map(MediaPlayer.Equalizer::getBandFrequency)
    fun equalizerPreset(index: Int): VideoEqualizer {
        val eq = MediaPlayer.Equalizer.createFromPreset(index)
        return VideoEqualizer(eq.preAmp, (0 until MediaPlayer.Equalizer.getBandCount()).map(eq::getAmp))
    }
    fun equalizerPresets() =
        (0 until MediaPlayer.Equalizer.getPresetCount()).map(MediaPlayer.Equalizer::getPresetName)
    fun fill(fill: Boolean) = player.setVideoScale(
        if (fill) MediaPlayer.ScaleType.SURFACE_FILL else MediaPlayer.ScaleType.SURFACE_BEST_FIT
    )
    /**
     * The media read from the player is released in finally, even when reading its tracks throws.
     */
    fun information(): List<String> = player.media?.let { media ->
        try {
            (0 until media.trackCount).mapNotNull(media::getTrack).map { track ->
                val detail = when (track) {
                    is IMedia.VideoTrack -> "${track.width} × ${track.height}"
                    is IMedia.AudioTrack -> "${track.channels} ch · ${track.rate} Hz"
                    else -> track.language ?: ""
                }
                "${track.codec} · $detail"
            }
        } finally {
            media.release()
        }
    } ?: emptyList()
    /**
     * Buffering is reported only while the user has asked to play.
     */
    override val buffering: Boolean get() = loading && requested
    /**
     * A negative (unknown) length reports as 0.
     */
    override val duration: Long get() = player.length.coerceAtLeast(0L)
    override val ended: Boolean get() = done
    override val failed: Boolean get() = error
    override val playRequested: Boolean get() = requested
    override val playing: Boolean get() = player.isPlaying
    /**
     * A pending start position wins over the player's time, so the UI shows the target before
     * playback starts.
     */
    override val position: Long get() = initialSeek ?: player.time.coerceAtLeast(0L)
    override val seekable: Boolean get() = player.isSeekable()
    override val videoAspectRatio: Float? get() = player.currentVideoTrack?.let { track ->
        val rotated = track.orientation == IMedia.VideoTrack.Orientation.LeftBottom ||
            track.orientation == IMedia.VideoTrack.Orientation.RightBottom ||
            track.orientation == IMedia.VideoTrack.Orientation.LeftTop ||
            track.orientation == IMedia.VideoTrack.Orientation.RightTop
        // The sample aspect ratio falls back to 1 when either part is zero.
        val sar = if (track.sarNum > 0 && track.sarDen > 0) track.sarNum.toFloat() / track.sarDen else 1f
        renderedVideoAspect(track.width, track.height, sar, rotated)
    }

    override fun pause() {
        requested = false
        player.pause()
    }
    override fun play() {
        // Playback starts only when focus is granted; otherwise requested stays false and nothing
        // plays.
        val result = audio?.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        log.audio("play audio-focus-result=$result")
        requested = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (requested) {
            // After the end, the player is stopped and a start position of 0 is queued, which the
            // next Playing event applies.
            if (done) {
                player.stop()
                done = false
                initialSeek = 0L
            }
            player.play()
        }
    }
    fun scale(value: MediaPlayer.ScaleType) { player.setVideoScale(value) }
    override fun seek(time: Long) {
        // With an unknown duration there is no upper bound. With a duration of 60000, a seek to
        // 90000 lands on 60000 and a seek to -5 lands on 0.
        val end = duration.takeIf { it > 0L } ?: Long.MAX_VALUE
        val target = time.coerceIn(0L, end)
        if (done) {
            // An ended player is stopped and the target is held until the next Playing event, so
            // seeking alone does not restart playback.
            player.stop()
            initialSeek = target
        } else {
            player.setTime(target)
        }
        done = false
    }
    override fun select(audioTrack: Boolean, id: String?) {
        // A null or non-numeric id selects track -1.
        val track = id?.toIntOrNull() ?: -1
        if (audioTrack) player.setAudioTrack(track) else player.setSpuTrack(track)
    }
    fun selectedTracks() = VlcTracks(player.audioTrack, player.spuTrack, player.videoTrack)
    override fun speed(rate: Float) { player.rate = rate }
    fun subtitleDelay(delay: Long) { player.setSpuDelay(delay * 1000) }
    override fun tracks(audioTrack: Boolean): List<VideoTrack> {
        val list = if (audioTrack) player.audioTracks else player.spuTracks
        return (list ?: emptyArray())
            .filter { it.id >= 0 }
            .map {
                VideoTrack(
                    it.id.toString(),
                    it.name,
                    it.id == if (audioTrack) player.audioTrack else player.spuTrack,
                )
            }
    }
    fun videoTrack(id: String) { id.toIntOrNull()?.let(player::setVideoTrack) }
    fun videoTracks(): List<VideoTrack> = (player.videoTracks ?: emptyArray())
        .filter { it.id >= 0 }
        .map { VideoTrack(it.id.toString(), it.name, it.id == player.videoTrack) }
    /**
     * A level from 0 to 1 maps to a volume from 0 to 100; for example, 0.5 gives 50 and 1.4 gives
     * 100.
     */
    override fun volume(level: Float) { player.setVolume((level.coerceIn(0f, 1f) * 100).toInt()) }
}
