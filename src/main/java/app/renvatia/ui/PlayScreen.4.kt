/*
 * Builds a Now-Playing sheet that wires transport controls to ExoMusicPlayer (the idle pane that
 * stood beside it is MusicIdlePane in PlayScreen.kt). The sheet keeps a remembered showQueue flag that shows
 * a second ModalBottomSheet with the queue editor. Most player calls are wrapped in runCatching,
 * so an exception from the controller is caught and dropped instead of escaping the click handler.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.chunky

/**
 * Now-Playing bottom sheet with the transport controls; the queue opens
 * in a second sheet on top of it.
 */
@Composable
fun NowPlayingSheet(onDismiss: () -> Unit) {
    // The player state snapshot passed to the Now-Playing controls.
    val now = rememberPlayerNow()
    var showPlaylistPicker by remember { mutableStateOf(false) }

    var showQueue by remember { mutableStateOf(false) }
    // Dismissing the queue sheet only clears showQueue and leaves the Now-Playing sheet open
    // underneath.
    if (showQueue) {
        ModalBottomSheet(
            onDismissRequest = { showQueue = false },
            containerColor = C.bg,
            contentColor = C.ink,
        ) {
            app.renvatia.ui.kit.QueueScreen(
                state = rememberPlayerNow(),
                onPlayIndex = { i ->
                    runCatching {
                        val c = app.renvatia.player.ExoMusicPlayer.controller
                        // The controller seeks to item i's default position and then plays, so
                        // picking a queue row starts that item from its default position.
                        c.seekToDefaultPosition(i); c.play()
                    }
                },
                onRemoveIndex = { i -> runCatching { app.renvatia.player.ExoMusicPlayer.controller.removeMediaItem(i) } },
                onMoveIndex = { from, to ->
                    runCatching {
                        val c = app.renvatia.player.ExoMusicPlayer.controller
                        // moveMediaItem takes the index the item has after the move, so the target
                        // passes through unchanged either way. For example, from 2 to 5 calls
                        // moveMediaItem(2, 5), and from 5 to 2 calls moveMediaItem(5, 2).
                        c.moveMediaItem(from, to)
                    }
                },
                onClear = { runCatching { app.renvatia.player.ExoMusicPlayer.controller.clearMediaItems() } },
            )
        }
    }
    // The parent owns this sheet's visibility, so dismissing it only reports back through
    // onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // Each NowPlayingOps entry routes one control to ExoMusicPlayer. The volume and rate
        // getters and setters are called directly, without runCatching, and getTrackEq's lambda
        // yields a Result rather than the bare value. openQueue sets showQueue, and the
        // recomposition that follows shows the queue sheet.
        app.renvatia.ui.kit.NowPlaying(
            state = now,
            ops = app.renvatia.ui.kit.NowPlayingOps(
                togglePlay = { runCatching { app.renvatia.player.ExoMusicPlayer.toggle() } },
                seekTo = { ms -> runCatching { app.renvatia.player.ExoMusicPlayer.seekTo(ms) } },
                skipNext = { runCatching { app.renvatia.player.ExoMusicPlayer.next() } },
                skipPrevious = { runCatching { app.renvatia.player.ExoMusicPlayer.previous() } },
                setVolume = { v -> app.renvatia.player.ExoMusicPlayer.volume = v },
                getVolume = { app.renvatia.player.ExoMusicPlayer.volume },
                setRate = { r -> app.renvatia.player.ExoMusicPlayer.setRate(r) },
                getRate = { app.renvatia.player.ExoMusicPlayer.getRate() },
                setTrackEq = { r -> runCatching { app.renvatia.player.ExoMusicPlayer.setTrackEq(r) } },
                getTrackEq = { runCatching { app.renvatia.player.ExoMusicPlayer.getTrackEq() } },
                toggleShuffle = { runCatching { app.renvatia.player.ExoMusicPlayer.toggleShuffle() } },
                cycleRepeat = { runCatching { app.renvatia.player.ExoMusicPlayer.cycleRepeat() } },
                openQueue = { showQueue = true },
                addToPlaylist = { showPlaylistPicker = true },
                onClose = onDismiss,
            ),
        )
    }
}
