/*
 * Renders the expanded playback sheet from one Music.Now snapshot, plus a few live values read
 * straight from Music and SoundEq: the sleep-timer minutes, the queue list and whether the
 * equalizer is enabled. Taps and drags never change the snapshot. They call Music's control
 * methods (seekTo, toggle, previous, next, cycleRepeat, toggleShuffle, setSleepTimer), and what is
 * shown comes only from those reads. Two MutableState flags owned by the caller link the sheet to
 * its host. queueOpen is flipped here to show or hide the queue list. soundOpen is only ever set
 * to true here, so closing the sound settings is left to the caller.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.player.Music
import app.renvatia.player.SoundEq
import app.renvatia.ui.kit.ThemeArt

/** The expanded Now-Playing sheet content: cover, progress scrubber, transport,
 *  sleep timer, queue toggle with the sound-settings entry, queue list. */
@Composable
internal fun ColumnScope.NowPlayingSheetContent(
    now: Music.Now,
    queueOpen: MutableState<Boolean>,
    soundOpen: MutableState<Boolean>,
) {
    // Fills the full width and 95% of the available height. The backdrop is declared first, so the
    // column below draws over it.
    Box(
        Modifier.fillMaxWidth().fillMaxHeight(0.95f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Backdrop scene art at low opacity, anchored to the bottom below the header.
        ThemeArt(
            fallback = R.drawable.game_scene_music,
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 300.dp)
                .graphicsLayer { alpha = 0.4f },
            alignment = Alignment.BottomCenter,
        )
        // spacedBy puts an S.md gap between every pair of children, including the spacer and the
        // cover.
        Column(
            Modifier.fillMaxSize().padding(S.lg),
            verticalArrangement = Arrangement.spacedBy(S.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the arrangement gap that follows it, this gives the cover a top margin
            // of twice S.md.
            Spacer(Modifier.height(S.md))
            // The cover is a square 72% of the sheet's width. It is clipped and bordered with the
            // same Radii.xl shape, so the border follows the rounded corners.
            Box(
                Modifier
                    .fillMaxWidth(.72f)
                    .aspectRatio(1f)
                    .clip(Radii.xl)
                    .background(C.surface)
                    .border(1.dp, C.border, Radii.xl),
                contentAlignment = Alignment.Center,
            ) {
                // Copying the value into a local lets the null check smart-cast it for
                // RemoteThumb. With no URL, the music glyph is shown instead.
                val cover = now.coverUrl
                if (cover != null) RemoteThumb(cover, Modifier.fillMaxSize())
                else MonoIcon(Mono.music, size = 48.dp)
            }
            Text(
                now.title,
                style = Txt.h2,
                color = C.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When there is no artist, nothing is laid out, so no empty line or gap is left for
            // it.
            now.artist?.let { Text(it, style = Txt.body, color = C.muted, maxLines = 1) }
            // Audio visualizer.
            SpectrumLine(
                rememberSpectrum(now.playing),
                Modifier.fillMaxWidth().height(56.dp),
            )
            // Seek: the slider scrubs the playhead through Music.seekTo.
            Column(Modifier.fillMaxWidth()) {
                // Playhead as a 0–1 fraction, matching the Slider's default range. For example,
                // 30000 ms of 120000 ms gives 0.25. A zero duration skips the division and pins
                // the thumb at 0.
                val frac =
                    if (now.durationMs > 0) now.positionMs.toFloat() / now.durationMs else 0f
                // Maps the fraction back to milliseconds, so 0.25 × 120000 gives seekTo(30000).
                // The callback runs on every drag step, so a drag issues many seeks. While the
                // duration is 0, any drag seeks to 0.
                Slider(
                    value = frac,
                    onValueChange = { Music.seekTo((it * now.durationMs.toFloat()).toLong()) },
                    colors = SliderDefaults.colors(
                        thumbColor = C.blue,
                        activeTrackColor = C.blue,
                        inactiveTrackColor = C.border,
                    ),
                )
                // SpaceBetween pins elapsed time to the left edge and total duration to the right.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text(
                        mmss(now.positionMs),
                        style = Txt.mono, color = C.muted,
                    )
                    Text(mmss(now.durationMs), style = Txt.mono, color = C.muted)
                }
            }
            // Transport: shuffle · previous · play/pause · next · repeat.
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shuffle glyph turns blue while now.shuffle is set.
                IconButton(onClick = { Music.toggleShuffle() }) {
                    Icon(
                        Ph.shuffle, null, Modifier.size(el.lg2),
                        if (now.shuffle) C.blue else C.iconTone,
                    )
                }
                IconButton(onClick = { Music.previous() }) {
                    Icon(
                        Ink.prev, null, Modifier.size(34.dp),
                        C.text2,
                    )
                }
                // A 64 dp circular play/pause target. The terminal style drops the C.press fill
                // and uses a larger 44 dp glyph in place of 34 dp.
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(
                            if (C.style.terminal) Color.Transparent
                            else C.press,
                        )
                        .clickable { Music.toggle() },
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows pause while playing and play otherwise. A tap calls Music.toggle in
                    // either case.
                    Icon(
                        if (now.playing) Ink.pause else Ink.play, null,
                        Modifier.size(if (C.style.terminal) 44.dp else 34.dp),
                        if (C.style.terminal) C.onBlue else C.onPress,
                    )
                }
                IconButton(onClick = { Music.next() }) {
                    Icon(
                        Ink.next, null, Modifier.size(34.dp),
                        C.text2,
                    )
                }
                // Music.cycleRepeat advances the mode, and now.repeat reflects it. A value of 1
                // shows the repeat-one glyph. Every other value shows the plain repeat glyph,
                // tinted blue for any value except 0.
                IconButton(onClick = { Music.cycleRepeat() }) {
                    Icon(
                        when (now.repeat) {
                            1 -> Ph.repeatOne
                            2 -> Ph.repeat
                            else -> Ph.repeat
                        },
                        null, Modifier.size(el.lg2),
                        if (now.repeat != 0) C.blue else C.iconTone,
                    )
                }
            }
            // Sleep-timer chips.
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A caption in front of the sleep-timer chips.
                Text(
                    stringResource(R.string.mobile_playSleep),
                    style = Txt.xs, color = C.muted,
                )
                // null is the "off" chip, and 15, 30 and 60 are minutes. A chip is highlighted
                // only on an exact match with Music.sleepMinutes, so a null timer lights "off". A
                // minute value not in this list leaves no chip lit.
                listOf(null, 15, 30, 60).forEach { m ->
                    val on = Music.sleepMinutes == m
                    Text(
                        m?.toString() ?: stringResource(R.string.mobile_playSleepOff),
                        style = Txt.xs,
                        color = if (on) C.onBlue else C.textMid,
                        modifier = Modifier
                            .clip(Radii.pill)
                            .background(if (on) C.blue else C.cardSoft)
                            .clickable { Music.setSleepTimer(m) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                // Shown whenever any timer is set, with the minutes passed as a string format
                // argument.
                Music.sleepMinutes?.let {
                    Text(
                        stringResource(R.string.mobile_playSleepOn, it.toString()),
                        style = Txt.xs, color = C.blueText,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows a 1-based position, so index 0 of count 5 reads "1/5". Tapping the label
                // flips queueOpen in place.
                Text(
                    stringResource(R.string.mobile_playQueue) + " · ${now.index + 1}/${now.count}",
                    style = Txt.sm, color = C.blueText,
                    modifier = Modifier.clickable { queueOpen.value = !queueOpen.value },
                )
                // Because clickable comes before padding, the padded area also responds to taps.
                // The test tag lets UI tests find this entry.
                Row(
                    Modifier
                        .clickable { soundOpen.value = true }
                        .padding(S.xs)
                        .testTag("sound-open"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The slider glyph turns blue while the equalizer settings report enabled.
                    Icon(
                        Ph.slidersHorizontal, null, Modifier.size(18.dp),
                        if (SoundEq.settings.value.enabled) C.blue else C.iconTone,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.mobile_eqTitle),
                        style = Txt.sm, color = C.blueText,
                    )
                }
            }
            // The list is composed only while queueOpen is true. weight(1f, true) makes it take
            // the column height left over after the fixed children.
            if (queueOpen.value) {
                LazyColumn(Modifier.weight(1f, true).fillMaxWidth()) {
                    // The queue is read inside the list's content lambda. Each row receives the
                    // whole list, its own index and the current snapshot.
                    val q = Music.queue()
                    items(q.size) { i ->
                        QueueItem(q, i, now)
                    }
                }
            }
        }
    }
}
