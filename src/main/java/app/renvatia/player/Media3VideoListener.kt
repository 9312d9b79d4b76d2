/*
 * Observes the player of a Media3Video and turns a few events into diagnostics written through
 * video.log. Play-state changes go to the audio log. Errors are stored on the video and logged.
 * Each track change logs every track group. Every other Player.Listener callback is overridden as
 * a no-op, so playback itself is never altered from here.
 */
package app.renvatia.player

import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup

internal class Media3VideoListener(private val video: Media3Video) : Player.Listener {

    /**
     * Player.Listener methods already default to doing nothing, so these empty overrides only make
     * the ignored events explicit.
     */
    override fun onAudioAttributesChanged(a: androidx.media3.common.AudioAttributes) = Unit
    override fun onDeviceInfoChanged(info: androidx.media3.common.DeviceInfo) = Unit
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = Unit
    override fun onEvents(player: Player, events: Player.Events) = Unit
    override fun onIsLoadingChanged(isLoading: Boolean) = Unit
    /**
     * Logs the actual playing flag next to playWhenReady, the suppression reason and the volume.
     * Together they show why requested playback is not audible.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val exo = video.player
        video.log.audio("playing=$isPlaying requested=${exo.playWhenReady} suppression=${exo.playbackSuppressionReason} volume=${exo.volume}")
    }
    override fun onLoadingChanged(isLoading: Boolean) = Unit
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = Unit
    override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) = Unit
    override fun onMediaMetadataChanged(metadata: androidx.media3.common.MediaMetadata) = Unit
    override fun onMetadata(metadata: Metadata) = Unit
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = Unit
    override fun onPlaybackParametersChanged(params: androidx.media3.common.PlaybackParameters) = Unit
    /**
     * Playback state changes are not logged; only onIsPlayingChanged reports play status.
     */
    override fun onPlaybackStateChanged(state: Int) = Unit
    override fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) = Unit
    /**
     * Overwrites any earlier error stored on video. The log keeps only the error code and the
     * cause's class name, not the message.
     */
    override fun onPlayerError(error: PlaybackException) {
        video.error = error
        video.log.write("error code=${error.errorCode} cause=${error.cause?.javaClass?.simpleName}")
    }
    override fun onPlayerErrorChanged(error: PlaybackException?) = Unit
    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) = Unit
    override fun onPlaylistMetadataChanged(metadata: androidx.media3.common.MediaMetadata) = Unit
    override fun onPositionDiscontinuity(reason: Int) = Unit
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) = Unit
    override fun onCues(cues: CueGroup) = Unit
    override fun onRenderedFirstFrame() = Unit
    override fun onRepeatModeChanged(repeatMode: Int) = Unit
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = Unit
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = Unit
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = Unit
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = Unit
    override fun onSurfaceSizeChanged(width: Int, height: Int) = Unit
    override fun onTimelineChanged(timeline: Timeline, reason: Int) = Unit
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = Unit
    override fun onTracksChanged(tracks: Tracks) {
        // Writes one entry per track group, separated by ';'. Each entry is the group's track
        // type, then a comma-separated list of its tracks. Each track shows its sample MIME type,
        // channel count, support level and whether it is selected.
        video.log.write("tracks ${tracks.groups.joinToString(";") { group ->
            "type=${group.mediaTrackGroup.type}:" + (0 until group.length).joinToString(",") { index ->
                val format = group.mediaTrackGroup.getFormat(index)
                "${format.sampleMimeType}/ch=${format.channelCount}/support=${group.getTrackSupport(index)}/selected=${group.isTrackSelected(index)}"
            }
        }}")
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) = Unit
    override fun onVolumeChanged(volume: Float) = Unit
    /**
     * This list-based onCues overload and the CueGroup one are both stubbed, so subtitles never
     * reach the log.
     */
    override fun onCues(cues: MutableList<androidx.media3.common.text.Cue>) = Unit
    /**
     * Both onPositionDiscontinuity overloads are stubbed, so seeks and item transitions leave no
     * log entry.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) = Unit
}
