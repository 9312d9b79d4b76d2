/*
 * Plays a video source through Media3's ExoPlayer behind the shared VideoController seam. Web
 * addresses (the video and its subtitles) are fetched through VideoByteBridge with videoHttp's
 * client, so the bearer token goes only to the app's media host. A player error the device's
 * decoders or parsers cannot get past names a fallback reason, on which the player switches to VLC.
 */
package app.renvatia.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

/** Media3 playback behind the shared video seam. */
internal class Media3Video(ctx: Context, source: VideoSource) : VideoController {
    internal val log = VideoDiagnostics(ctx, "Media3", source)
    /** The last error the player reported (Media3VideoListener keeps it). */
    internal var error: PlaybackException? = null
    private val bridges = mutableListOf<VideoByteBridge>()
    private val http by lazy { videoHttp(ctx, source.private) }
    val player: ExoPlayer = ExoPlayer.Builder(ctx).build()

    init {
        val item = MediaItem.Builder().setUri(resolve(source.uri))
            .setSubtitleConfigurations(source.subtitles.map {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(resolve(it.uri)))
                    .setMimeType(it.mime).setLanguage(it.language).setLabel(it.name).build()
            }).build()
        player.addListener(Media3VideoListener(this))
        player.setMediaItem(item, source.resumeMs.coerceAtLeast(0L))
        player.prepare()
    }

    private fun resolve(value: String): String =
        if (Uri.parse(value).scheme in listOf("https", "http")) VideoByteBridge(http, value).also(bridges::add).uri else value

    override val position: Long get() = player.currentPosition.coerceAtLeast(0L)
    override val duration: Long get() = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
    override val playing: Boolean get() = player.isPlaying
    override val playRequested: Boolean get() = player.playWhenReady
    override val ended: Boolean get() = player.playbackState == Player.STATE_ENDED
    override val failed: Boolean get() = error != null
    override val seekable: Boolean get() = player.isCurrentMediaItemSeekable
    override val buffering: Boolean get() = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady
    override val videoAspectRatio: Float? get() = player.videoSize.let {
        val turned = it.unappliedRotationDegrees == 90 || it.unappliedRotationDegrees == 270
        renderedVideoAspect(it.width, it.height, it.pixelWidthHeightRatio, turned)
    }
    override val fallbackReason: String? get() = error?.takeIf { it.errorCode in UNPLAYABLE }?.errorCodeName

    override fun play() {
        if (ended) player.seekTo(0L)
        player.play()
    }

    override fun pause() = player.pause()

    override fun seek(time: Long) = player.seekTo(time.coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE))

    override fun speed(rate: Float) = player.setPlaybackSpeed(rate)

    override fun volume(level: Float) { player.volume = level.coerceIn(0f, 1f) }

    override fun tracks(audioTrack: Boolean): List<VideoTrack> {
        val type = if (audioTrack) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        return player.currentTracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, group) ->
            (0 until group.length).map { i ->
                val f = group.getTrackFormat(i)
                VideoTrack("$g:$i", f.label ?: f.language ?: "${g + 1}.${i + 1}", group.isTrackSelected(i))
            }
        }
    }

    override fun select(audioTrack: Boolean, id: String?) {
        val type = if (audioTrack) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        val (g, i) = id?.split(':')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 } ?: listOf(-1, -1)
        val group = player.currentTracks.groups.getOrNull(g)
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            if (group == null) setTrackTypeDisabled(type, true)
            else setTrackTypeDisabled(type, false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
        }.build()
    }

    override fun close() {
        log.write("release at=$position")
        player.release()
        bridges.forEach(VideoByteBridge::close)
    }

    private companion object {
        /** Errors of what this device's Media3 cannot decode or parse, where VLC may do better. */
        val UNPLAYABLE = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        )
    }
}
