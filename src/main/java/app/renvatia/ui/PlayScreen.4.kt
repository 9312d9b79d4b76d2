/*
 * Builds two Compose surfaces for music playback: an idle pane that sums up a track list and hands
 * track indexes back to its caller, and a Now-Playing sheet that wires transport controls to
 * ExoMusicPlayer. The idle pane never touches the player itself; onPlay and onShuffle leave it to
 * the caller to decide what playing means. The sheet keeps a remembered showQueue flag that shows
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

/** Idle state inside the Music tab: Play All / Shuffle and the first 12 tracks. */
@Composable
private fun MusicIdlePane(
    list: List<MusicApi.Track>,
    onPlay: (Int) -> Unit,
    onShuffle: () -> Unit,
) {
    // Tracks with a null duration count as zero, so a list with no known durations sums to 0 and
    // gets no duration suffix.
    val totalMs = list.sumOf { (it.durationMs ?: 0L) }
    // Whole hours come first, then minutes within the hour. For example, 5,430,000 ms gives
    // 5430000/3600000 = 1 and (5430000/60000)%60 = 90%60 = 30, which yields " · 1:30 h". Any
    // positive total under a minute still shows " · 0:00 h".
    val durLabel = if (totalMs > 0) " · " + "%d:%02d h".format(totalMs / 3_600_000, (totalMs / 60_000) % 60) else ""
    Column(
        Modifier
            .fillMaxSize()
            .testTag("music-idle-pane")
            .verticalScroll(rememberScrollState())
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Themed scene accent above the player surface.
        app.renvatia.ui.kit.ThemeArt(R.drawable.game_scene_music, Modifier.fillMaxWidth().height(140.dp))
        // With art3d set, the header gets a rounded, 84%-opaque surface card. Otherwise the bare
        // Modifier passes through unchanged and the header sits directly under the scene art.
        Column(
            Modifier
                .fillMaxWidth()
                .then(
                    if (C.style.art3d) {
                        Modifier
                            .clip(Radii.xl)
                            .background(C.surface.copy(alpha = 0.84f))
                            .padding(S.sm)
                    } else {
                        Modifier
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // The count goes into the string resource as text, and the duration suffix is added
            // after the resource is formatted.
            Text(
                stringResource(R.string.mobile_playTracks, list.size.toString()) + durLabel,
                style = Txt.h3,
                color = C.ink,
                fontWeight = FontWeight.Bold,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // Play All asks the caller to start from index 0.
                GameButton(
                    text = stringResource(R.string.mobile_playPlayAll),
                    icon = Ink.play,
                    onClick = { onPlay(0) },
                    modifier = Modifier.weight(1f),
                    tone = app.renvatia.ui.kit.GameTone.Primary,
                )
                GameButton(
                    text = stringResource(R.string.mobile_playShuffle),
                    icon = Ink.shuffle,
                    onClick = { onShuffle() },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Only the first 12 rows are drawn. Because take keeps a prefix, i is still the track's
        // position in the full list, so onPlay(i) refers to the same track the caller holds.
        list.take(12).forEachIndexed { i, track ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .chunky(14.dp, lip = 2.dp) { onPlay(i) }
                    .padding(S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp).clip(Radii.sm).background(C.hover),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copying the property into a local value lets the null check smart-cast it
                    // for RemoteThumb.
                    val coverUrl = track.coverUrl
                    if (coverUrl != null) {
                        RemoteThumb(data = coverUrl, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Ink.musicNote, contentDescription = null,
                            modifier = Modifier.size(18.dp), tint = C.iconTone)
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(track.title, style = Txt.sm, color = C.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Null artist or folder values are dropped, so no stray separator appears.
                    // When both are null the subtitle is an empty string, but the row still
                    // renders it.
                    val sub = listOfNotNull(track.artist, track.folder).joinToString(" · ")
                    Text(sub, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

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
                        // A forward move shifts the target index up by one, while a backward move
                        // passes it through unchanged. For example, from 2 to 5 calls
                        // moveMediaItem(2, 6), and from 5 to 2 calls moveMediaItem(5, 2).
                        val v = if (to > from) to + 1 else to
                        c.moveMediaItem(from, v)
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
