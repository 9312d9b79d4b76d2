/*
 * Fills the screen with a centered options panel for video playback, kept inside the safe-drawing
 * insets plus an S.md margin. Every playback value and setter arrives as a constructor field and
 * is forwarded unchanged to VideoOptionsBoxContent; nothing is read, checked or changed here. The
 * two MutableIntState fields are passed on as the same objects, so any write made through them is
 * seen by whoever created them.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.BoxWithConstraints

import app.renvatia.player.VideoChapter
import app.renvatia.player.VideoController
import app.renvatia.player.VideoEqualizer
import app.renvatia.player.VideoRepeat
import app.renvatia.player.VideoSource
import app.renvatia.player.VideoTrack
import app.renvatia.player.VlcVideo

import org.videolan.libvlc.MediaPlayer

/**
 * Plain values such as rate, position, volume and duration are fixed when the instance is built,
 * so a new value reaches the panel only through a new instance. The setter lambdas carry changes
 * back to their owner.
 */
private class VideoOptionsContent(
    private val source: VideoSource,
    private val close: () -> Unit,
    private val pageDelegate: androidx.compose.runtime.MutableIntState,
    private val rate: Float,
    private val setRate: (Float) -> Unit,
    private val rotate: () -> Unit,
    private val vlc: VlcVideo,
    private val setFill: (Boolean) -> Unit,
    private val fill: Boolean,
    private val repeat: VideoRepeat,
    private val seek: (Long) -> Unit,
    private val seekable: Boolean,
    private val duration: Long,
    private val chapters: List<VideoChapter>,
    private val volume: Float,
    private val setVolume: (Float) -> Unit,
    private val tracks: List<VideoTrack>,
    private val audioDelay: Long,
    private val setAudioDelay: (Long) -> Unit,
    private val setEqualizer: (VideoEqualizer) -> Unit,
    private val equalizer: VideoEqualizer,
    private val useVlc: () -> Unit,
    private val engine: VideoController,
    private val revisionDelegate: androidx.compose.runtime.MutableIntState,
    private val subSize: Float,
    private val setSubSize: (Float) -> Unit,
    private val subDelay: Long,
    private val setSubDelay: (Long) -> Unit,
    private val videoTracks: List<VideoTrack>,
    private val setScale: (MediaPlayer.ScaleType) -> Unit,
    private val scale: MediaPlayer.ScaleType,
    private val setRepeat: (VideoRepeat) -> Unit,
    private val position: Long,
    private val presets: List<String>,
    private val frequencies: List<Float>,
    private val hardware: Boolean,
    private val setHardware: (Boolean) -> Unit,
) : @Composable (() -> Unit) {
    // Emits only the outer box, and all panel content comes from the delegated call, so a change
    // to the panel's layout or behaviour belongs in VideoOptionsBoxContent.
    @Composable
    override operator fun invoke() {
        // Modifier order matters: fillMaxSize claims the whole space first, safeDrawingPadding
        // then keeps clear of system bars and cutouts, and padding(S.md) adds a margin inside that
        // inset area.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(S.md),
            contentAlignment = Alignment.Center,
        ) {
            // The call sits inside the BoxWithConstraints scope, where the box's measured
            // constraints are available. Empty chapters, tracks or presets lists and a zero
            // duration are passed on exactly as given.
            VideoOptionsBoxContent(
                source = source,
                close = close,
                pageDelegate = pageDelegate,
                rate = rate,
                setRate = setRate,
                rotate = rotate,
                vlc = vlc,
                setFill = setFill,
                fill = fill,
                repeat = repeat,
                seek = seek,
                seekable = seekable,
                duration = duration,
                chapters = chapters,
                volume = volume,
                setVolume = setVolume,
                tracks = tracks,
                audioDelay = audioDelay,
                setAudioDelay = setAudioDelay,
                setEqualizer = setEqualizer,
                equalizer = equalizer,
                useVlc = useVlc,
                engine = engine,
                revisionDelegate = revisionDelegate,
                subSize = subSize,
                setSubSize = setSubSize,
                subDelay = subDelay,
                setSubDelay = setSubDelay,
                videoTracks = videoTracks,
                setScale = setScale,
                scale = scale,
                setRepeat = setRepeat,
                position = position,
                presets = presets,
                frequencies = frequencies,
                hardware = hardware,
                setHardware = setHardware,
            )
        }
    }
}
