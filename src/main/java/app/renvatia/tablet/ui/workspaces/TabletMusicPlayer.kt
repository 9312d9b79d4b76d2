/*
 * Renders the tablet music player. It reads playback state from rememberPlayerNow and the queue
 * from Music, and sends every user action (seek, transport, shuffle, repeat, sleep timer, queue
 * row actions) back to Music. TabletMusicPlayer measures its space and chooses a side-by-side
 * layout or a stacked one. Both layouts pass the measured height down to MusicControls, which uses
 * it to decide whether the artwork and the artist line fit. TabletNowPlayingDialog hosts the same
 * player inside a dialog, MusicQueue lists the queue snapshot, Control draws the small round
 * buttons and duration formats the time labels.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.player.Music
import app.renvatia.player.rememberPlayerNow
import app.renvatia.ui.C
import app.renvatia.ui.EqualizerPanel
import app.renvatia.ui.IconButton
import app.renvatia.ui.Ink
import app.renvatia.ui.RemoteThumb
import app.renvatia.ui.SpectrumBurst
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.pulse
import app.renvatia.ui.rememberSpectrum
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import java.util.Locale

/**
 * Picks the layout from the constraints BoxWithConstraints reports, and shares one playback state
 * and one queue snapshot between the controls and the queue list.
 */
@Composable
fun TabletMusicPlayer() {
    val now = rememberPlayerNow()
    val revision by Music.queueVersion
    // The snapshot is rebuilt only when the queue revision, the current index or the shuffle flag
    // changes, so recompositions caused by position updates reuse the same list.
    val queue = remember(revision, now.index, now.shuffle) { Music.queueSnapshot() }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("tablet-music-player")) {
        // Height is taken as a plain dp number so it can be compared against the thresholds in
        // MusicControls and scaled for the height caps below.
        val height = maxHeight.value
        // At 680dp or wider, the controls sit on the left, capped at 420dp, and the equalizer and
        // queue share the right column.
        if (maxWidth >= 680.dp) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.widthIn(max = 420.dp).weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    MusicControls(now, height, true)
                }
                Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    EqualizerPanel(Modifier.fillMaxWidth().sceneGlass().padding(14.dp), sliderHeight = 132.dp)
                    // Weight with fill = false lets the queue panel shrink to its content while
                    // never growing past the space the equalizer leaves.
                    Column(Modifier.weight(1f, fill = false).fillMaxWidth().sceneGlass().padding(horizontal = 12.dp)) { MusicQueue(now, queue) }
                }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // In the stacked layout the controls may use at most 62% of the height and scroll
                // beyond that; for example, 800dp tall gives a cap of 496dp.
                Column(Modifier.fillMaxWidth().heightIn(max = (height * 0.62f).dp).verticalScroll(rememberScrollState())) { MusicControls(now, height, false) }
                Spacer(Modifier.height(8.dp))
                // The equalizer is capped at 55% of the height. The queue below gets weight 1, so
                // it takes only what is left once these two have been measured.
                EqualizerPanel(Modifier.fillMaxWidth().heightIn(max = (height * 0.55f).dp).sceneGlass().verticalScroll(rememberScrollState()).padding(12.dp), sliderHeight = 108.dp, compact = true)
                Spacer(Modifier.height(8.dp))
                Column(Modifier.weight(1f).fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().sceneGlass().padding(horizontal = 8.dp)) { MusicQueue(now, queue) }
                }
            }
        }
    }
}

/**
 * The dialog spans the window, adds safe-drawing insets and 16dp of padding, and the player in the
 * dialog card chooses its wide or stacked layout from the size that remains.
 */
@Composable
fun TabletNowPlayingDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), contentAlignment = Alignment.Center) {
            TabletNowPlayingDialogContent(onDismiss)
        }
    }
}

/**
 * Needs the caller's measured height in dp and the wide flag. Every transport control stays
 * disabled until now.id is set.
 */
@Composable
private fun MusicControls(now: Music.Now, height: Float, wide: Boolean) {
    Text(
        stringResource(R.string.mobile_tabletNowPlaying),
        Modifier.sceneGlass().padding(horizontal = 10.dp, vertical = 4.dp),
        style = Txt.xs,
        color = C.muted,
    )
    Spacer(Modifier.height(8.dp))
    // Artwork and spectrum burst are shown only from 480dp of height in the wide layout, or from
    // 520dp in the stacked one.
    if (height >= if (wide) 480f else 520f) {
        // Stacked sizing example: a height of 600 gives (600 − 420) / 1.6 = 112.5dp; a height of
        // 520 gives 62.5, which is raised to the 80dp minimum.
        val size = if (wide) 220f else (((height - 420f) / 1.6f).coerceIn(80f, 130f))
        val spectrum = rememberSpectrum(now.playing)
        // The burst box is larger than the artwork (1.5× wide, 1.3× stacked; 220dp becomes 330dp)
        // so the burst has room around it.
        Box(Modifier.fillMaxWidth().height((size * if (wide) 1.5f else 1.3f).dp).testTag("tablet-music-burst"), contentAlignment = Alignment.Center) {
            SpectrumBurst(spectrum, size.dp, modifier = Modifier.matchParentSize())
            // The artwork breathes with the current spectrum pulse.
            Box(
                Modifier.size(size.dp).graphicsLayer {
                    spectrum.read()
                    // The same pulse factor is applied to both axes, so the artwork scales
                    // uniformly about the layer's default centre origin.
                    val factor = pulse(spectrum)
                    scaleX = factor
                    scaleY = factor
                }.chunky(radius = 20.dp, surface = C.raise),
                contentAlignment = Alignment.Center,
            ) {
                // A remote cover is used when one is known; otherwise the bundled theme art is
                // shown with a little inset.
                if (now.coverUrl != null) RemoteThumb(now.coverUrl, Modifier.fillMaxSize())
                else ThemeArt(R.drawable.game_scene_music, Modifier.fillMaxSize().padding(8.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
    }
    Column(Modifier.fillMaxWidth().sceneGlass().padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.Start) {
        // A blank title falls back to the select-track prompt.
        Text(now.title.ifBlank { stringResource(R.string.mobile_tabletSelectTrack) }, style = Txt.h3, color = C.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The artist line is always shown in the wide layout; in the stacked one it needs at least
        // 480dp of height.
        if (height >= 480f || wide) now.artist?.let { Text(it, style = Txt.xs, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        if (now.loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp), color = C.blue)
        if (now.failed) Text(stringResource(R.string.mobile_tabletMusicFailed), style = Txt.xs, color = C.muted)
        // An unknown or zero duration yields 0 instead of dividing by zero. For example, 90,000 of
        // 180,000 ms gives 0.5, and the result is clamped to 0..1.
        val fraction = if (now.durationMs > 0L) (now.positionMs.toFloat() / now.durationMs).coerceIn(0f, 1f) else 0f
        // Each slider change seeks immediately by mapping the fraction back to milliseconds (0.5 ×
        // 180,000 = 90,000). The slider is disabled until a duration is known.
        Slider(fraction, { Music.seekTo((it * now.durationMs).toLong()) }, Modifier.fillMaxWidth().testTag("tablet-music-seek"), enabled = now.durationMs > 0L, colors = SliderDefaults.colors(thumbColor = C.blue, activeTrackColor = C.blue, inactiveTrackColor = C.border))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(duration(now.positionMs), style = Txt.xs, color = C.muted)
            // An em dash stands in for the total time while the duration is unknown.
            Text(if (now.durationMs > 0L) duration(now.durationMs) else "—", style = Txt.xs, color = C.muted)
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Control(Ink.shuffle, stringResource(R.string.mobile_tabletShuffle), now.id != null, now.shuffle) { Music.toggleShuffle() }
            Control(Ink.skipPrev, stringResource(R.string.mobile_tabletPrevious), now.id != null, false) { Music.previous() }
            // The accessibility label follows the icon: pause while playing, resume otherwise.
            val toggleLabel = stringResource(if (now.playing) R.string.mobile_tabletPause else R.string.mobile_tabletResume)
            Box(
                Modifier.size(56.dp).chunky(
                    radius = 28.dp,
                    surface = if (now.id != null) C.press else C.raise,
                    edge = C.pressEdge,
                    enabled = now.id != null,
                    onClick = if (now.id != null) { { Music.toggle() } } else null,
                ).testTag("tablet-music-toggle"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (now.playing) Ink.pause else Ink.play,
                    toggleLabel,
                    Modifier.size(28.dp),
                    tint = if (now.id == null) C.muted else if (C.style.terminal) C.onPress else C.onBlue,
                )
            }
            Control(Ink.skipNext, stringResource(R.string.mobile_tabletNext), now.id != null, false) { Music.next() }
            // A repeat value of 0 leaves the button unhighlighted, 2 switches to the repeat-one
            // icon, and any other non-zero value highlights the plain repeat icon.
            // Music.cycleRepeat chooses the next value.
            Control(if (now.repeat == 2) Ink.repeatOne else Ink.repeat, stringResource(R.string.mobile_tabletRepeat), now.id != null, now.repeat != 0) { Music.cycleRepeat() }
        }
        // The menu's open flag lives only in this composition and resets whenever the controls
        // leave the screen.
        var timerOpen by remember { mutableStateOf(false) }
        Box {
            TextButton({ timerOpen = true }, Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.mobile_tabletSleepTimer))
            }
            // Every choice passes its minutes to Music.setSleepTimer and then closes the menu.
            DropdownMenu(timerOpen, { timerOpen = false }) {
                // A null entry switches the sleep timer off.
                listOf(null, 15, 30, 60).forEach { minutes ->
                    DropdownMenuItem(
                        { Text(if (minutes == null) stringResource(R.string.mobile_tabletTimerOff) else stringResource(R.string.mobile_tabletTimerMinutes, minutes)) },
                        { Music.setSleepTimer(minutes); timerOpen = false },
                    )
                }
            }
        }
    }
}

/**
 * Lists the snapshot inside a panel whose height is bounded by the caller's ColumnScope weight.
 */
@Composable
private fun ColumnScope.MusicQueue(now: Music.Now, queue: List<Music.QueueEntry>) {
    // The header shows the number of entries in the snapshot.
    Text(stringResource(R.string.mobile_playQueue) + " · " + queue.size, style = Txt.label, color = C.ink, modifier = Modifier.padding(vertical = 8.dp))
    // A note appears while shuffle is on.
    if (now.shuffle) Text(stringResource(R.string.mobile_tabletQueueLinear), style = Txt.xs, color = C.muted, modifier = Modifier.padding(bottom = 8.dp))
    LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth().padding(bottom = 8.dp).testTag("tablet-music-queue"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are keyed by entry.key, so per-row state such as the open menu follows its entry
        // when the list reorders.
        items(queue, key = { it.key }) { entry -> QueueItem(entry, now, queue) }
    }
}

/**
 * Keeps a 48dp touch target and marks an active toggle with a flat raised backdrop (depth 0)
 * instead of a colour change.
 */
@Composable
private fun Control(icon: ImageVector, description: String, enabled: Boolean, active: Boolean = false, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(48.dp).then(if (active) Modifier.chunky(radius = 14.dp, surface = C.raise, lip = 0.dp) else Modifier), enabled = enabled) {
        Icon(icon, description, Modifier.size(22.dp), tint = if (enabled) C.iconTone else C.muted)
    }
}

/**
 * Minutes are not wrapped into hours, and seconds are zero-padded: 185,000 ms gives "3:05" and
 * 3,725,000 ms gives "62:05". The default locale decides the digits.
 */
private fun duration(ms: Long) = String.format(Locale.getDefault(), "%d:%02d", ms / 60000, ms / 1000 % 60)
