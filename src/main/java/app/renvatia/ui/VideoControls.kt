/*
 * Draws on-screen video controls over a player and turns key presses and touches into calls on the
 * given VideoActions, reading everything it shows from a VideoControlState. VideoControls handles
 * focus and keyboard shortcuts and overlays a spinner while buffering. VideoControlsBoxContent
 * then picks a layout from the state and the available height: a top header, a bottom transport
 * bar, both, or a small collapsed pill. VideoTransport keeps the only local state, a slider drag
 * value that replaces the shown position until the drag ends and one seek is sent. The button
 * helpers hold no state and pass their clicks to the callbacks they receive.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.player.videoTime

/**
 * Root of the controls: a full-size focusable box that takes key shortcuts, with the inset-padded
 * layout drawn on top of it.
 */
@Composable
internal fun VideoControls(
    state: VideoControlState,
    actions: VideoActions,
    modifier: Modifier = Modifier,
    insets: WindowInsets = WindowInsets.safeDrawing.union(WindowInsets.safeGestures),
    scrub: Float? = null,
    videoAspect: Float? = null,
) {
    // The box asks for focus once, on first composition, so key shortcuts work without the user
    // tapping the box first.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focus.requestFocus()
    }
    // The focusRequester modifier comes before focusable so that the request targets this box's
    // own focus node.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .focusRequester(focus)
                .onPreviewKeyEvent { event ->
                    // Keyboard / remote shortcuts: play-pause and 10 second seeks
                    if (!state.locked && event.type == KeyEventType.KeyDown) {
                        // Returning true consumes the key, so it never reaches focused children or
                        // default focus movement. Returning false lets it pass on. Key-up events
                        // and any key while locked always return false.
                        when (event.key) {
                            Key.Spacebar, Key.MediaPlayPause -> {
                                actions.toggle()
                                true
                            }

                            // The left arrow is consumed even when the stream cannot seek, so it
                            // never moves focus away from the box. With position 25_000, it calls
                            // seek(15_000).
                            Key.DirectionLeft -> {
                                if (state.seekable) actions.seek(state.position - 10_000)
                                true
                            }

                            // This mirrors the left arrow, so position 25_000 gives seek(35_000).
                            // The target comes from state.position when the key is pressed, not
                            // from any slider drag in progress.
                            Key.DirectionRight -> {
                                if (state.seekable) actions.seek(state.position + 10_000)
                                true
                            }

                            else -> false
                        }
                    } else {
                        false
                    }
                }
                .focusable(),
    ) {
        // The spinner is a child of the outer box, so it stays centred in the full area rather
        // than the inset area. Because it is composed first, the controls draw over it.
        if (state.buffering) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).testTag("video-buffering"),
                color = ToolTone.onScrim,
            )
        }
        // Insets pad only the controls, so nothing sits under system bars or gesture zones.
        // With the picture's aspect ratio known, the controls sit over the picture itself.
        BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(insets)
            .then(if (videoAspect != null) Modifier.wrapContentSize().aspectRatio(videoAspect) else Modifier)) {
            VideoControlsBoxContent(scrub, state, actions)
        }
    }
}

/**
 * Chooses which parts of the controls to show from the state flags and the measured height.
 */
@Composable
private fun BoxWithConstraintsScope.VideoControlsBoxContent(
    scrub: Float?,
    state: VideoControlState,
    actions: VideoActions,
) {
    // maxHeight comes from this inner BoxWithConstraints, which fills the inset-padded area.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 240dp there is no room for both bars. For example, a 200dp-tall view is compact
        // and shows only the transport, which then carries the header's buttons itself.
        val compact = maxHeight < 240.dp
        when {
            // Locked forces the header to show even when visible is false, because the header
            // holds the only unlock button. The transport is left out, so no playback controls are
            // reachable while locked.
            state.visible || state.locked -> {
                if (!compact || state.locked) VideoHeader(state, actions, Modifier.align(Alignment.TopCenter))
                if (!state.locked) VideoTransport(state, actions, compact, Modifier.align(Alignment.BottomCenter))
            }

            else ->
                Row(
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .background(ToolTone.scrim, ToolTone.pill),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlaybackButton(state.requested, actions.toggle)
                    IconButton(
                        onClick = actions.reveal,
                        modifier = Modifier.size(48.dp).testTag("video-show-controls"),
                        content = {
                            Icon(
                                Ink.more,
                                stringResource(R.string.mobile_videoControls),
                                tint = ToolTone.onScrim,
                            )
                        },
                    )
                }
        }
    }
}

/**
 * This close button appears only where a close callback exists. It is left out while locked.
 */
@Composable
private fun CloseVideoButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).testTag("video-close"),
        content = {
            Icon(
                Ink.close,
                stringResource(R.string.mobile_detailClose),
                tint = ToolTone.onScrim,
            )
        },
    )
}

/**
 * The icon never changes. Only the content description flips between lock and unlock, so
 * accessibility services announce what a tap will do.
 */
@Composable
private fun LockVideoButton(
    locked: Boolean,
    onClick: () -> Unit,
) {
    IconButton(
        onClick,
        modifier = Modifier.size(48.dp).testTag("video-lock"),
    ) {
        Icon(
            Ink.lock,
            stringResource(if (locked) R.string.mobile_videoUnlock else R.string.mobile_videoLock),
            tint = ToolTone.onScrim,
        )
    }
}

/**
 * requested true shows the pause icon, meaning a tap on the button is expected to stop playback.
 * The button shrinks from 56dp to 48dp when compact. The disabled colours are never used, because
 * this button is always enabled.
 */
@Composable
private fun PlaybackButton(
    requested: Boolean,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(if (compact) 48.dp else 56.dp).testTag("video-play-pause"),
        colors =
            IconButtonDefaults.filledIconButtonColors().copy(
                containerColor = ToolTone.onScrim.copy(alpha = 0.15f),
                contentColor = ToolTone.onScrim,
                disabledContainerColor = Color.Unspecified,
                disabledContentColor = Color.Unspecified,
            ),
    ) {
        Icon(
            imageVector = if (requested) Ink.pause else Ink.play,
            contentDescription =
                stringResource(
                    if (requested) R.string.mobile_torrentPause else R.string.mobile_torrentPlay,
                ),
        )
    }
}

/**
 * Opens the options menu. It is used by the header and, in compact layouts, by the transport bar.
 */
@Composable
private fun VideoOptionsButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).testTag("video-options"),
        content = {
            Icon(
                Ink.more,
                stringResource(R.string.mobile_navMore),
                tint = ToolTone.onScrim,
            )
        },
    )
}

/**
 * The top bar. It is shown when the layout is not compact, or whenever the controls are locked.
 */
@Composable
private fun VideoHeader(
    state: VideoControlState,
    actions: VideoActions,
    modifier: Modifier,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .background(ToolTone.scrim, ToolTone.md)
                .padding(horizontal = S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Close is shown only when unlocked and when actions.close is non-null.
        if (!state.locked) actions.close?.let { close -> CloseVideoButton(close) }
        // weight(1f) gives the title all width left over by the buttons, and long titles are cut
        // to one line with an ellipsis.
        Text(
            text = state.title,
            modifier = Modifier.weight(1f),
            color = ToolTone.onScrim,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ToolTone.text,
        )
        // The lock button is always present, because it is the only way out of the locked state.
        LockVideoButton(
            locked = state.locked,
            onClick = actions.lock,
        )
        // Options are hidden while locked, so the locked header holds only the title and the
        // unlock button.
        if (!state.locked) {
            VideoOptionsButton(actions.options)
        }
    }
}

/**
 * The bottom bar: a time label and seek slider above a scrollable strip of transport buttons,
 * capped at 720dp wide.
 */
@Composable
private fun VideoTransport(
    state: VideoControlState,
    actions: VideoActions,
    compact: Boolean,
    modifier: Modifier,
) {
    // Holds the drag value, or null when no drag is in progress. neverEqualPolicy makes every
    // assignment count as a change, even when the value is the same.
    val scrubbing = remember { mutableStateOf<Float?>(null, neverEqualPolicy()) }
    BoxWithConstraints(
        modifier =
            modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .background(ToolTone.scrim, ToolTone.lg)
                .padding(horizontal = S.sm, vertical = S.xs),
    ) {
            // Scroll offset of the button strip below.
            val actionScroll = rememberScrollState()
                    // The strip scrolls back to its start whenever the available width changes,
                    // such as on rotation, so no offset from the old width is kept.
                    LaunchedEffect(maxWidth) {
                        actionScroll.scrollTo(0)
                    }
                    // Column layout: the time label and slider sit on the first row, the button
                    // strip on the second.
                    Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(S.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // During a drag, the label follows the thumb instead of the player. For
                        // example, dragging to 61_500.7 shows 61_500 until release.
                        val scrubPosition = scrubbing.value
                        val shown = scrubPosition?.toLong() ?: state.position
                        // The label is capped at 45% of the width, and the slider takes whatever
                        // remains through weight(1f).
                        Text(
                            text = "${videoTime(shown)} / ${videoTime(state.duration)}",
                            modifier =
                                Modifier
                                    .widthIn(max = this@BoxWithConstraints.maxWidth * 0.45f)
                                    .testTag("video-time"),
                            color = ToolTone.onScrim,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = ToolTone.small,
                        )
                        // Outside a drag, the position is clamped into the slider range. For
                        // example, position 90_000 with duration 60_000 shows 60_000, and a
                        // negative position shows 0.
                        val value =
                            scrubbing.value
                                ?: state.position.toFloat().coerceIn(
                                    0f,
                                    state.duration.toFloat().coerceAtLeast(1f),
                                )
                        // With duration 0, the range below becomes 0..1 instead of the empty 0..0,
                        // and the slider is disabled anyway.
                        val enabled = state.seekable && state.duration > 0L
                        // Slider values are in the same units as state.position and
                        // state.duration, as Floats.
                        Slider(
                            value = value,
                            onValueChange = { scrubbing.value = it },
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .testTag("video-timeline"),
                            enabled = enabled,
                            valueRange = 0f..state.duration.toFloat().coerceAtLeast(1f),
                            onValueChangeFinished = {
                                val pending = scrubbing.value
                                if (pending != null) {
                                    // Only one seek is sent per drag, on release, truncated to a
                                    // Long. Clearing the value afterwards returns the thumb and
                                    // label to the live position.
                                    actions.seek(pending.toLong())
                                }
                                scrubbing.value = null
                            },
                            colors =
                                SliderDefaults.colors(
                                    thumbColor = ToolTone.onScrim,
                                    activeTrackColor = ToolTone.onScrim,
                                    inactiveTrackColor = ToolTone.onScrim.copy(alpha = 0.3f),
                                ),
                        )
                    }
                    // widthIn(min = maxWidth) makes the row at least as wide as the bar, so Center
                    // arrangement centres the buttons when they fit. When they overflow, the row
                    // scrolls instead.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(actionScroll)
                                .widthIn(min = this@BoxWithConstraints.maxWidth)
                                .testTag("video-action-strip"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Rewinds 10_000 from the position at click time. It is enabled only when
                        // seekable.
                        IconButton(
                            onClick = { actions.seek(state.position - 10_000) },
                            modifier = Modifier.size(48.dp).testTag("video-rewind"),
                            enabled = state.seekable,
                            content = {
                                Icon(
                                    Ink.rewind,
                                    stringResource(R.string.mobile_videoRewind),
                                    tint = ToolTone.onScrim,
                                )
                            },
                        )
                        // The play button also shrinks on narrow bars, for example a 200dp-wide
                        // bar even when the layout is not compact.
                        PlaybackButton(
                            state.requested,
                            actions.toggle,
                            compact || this@BoxWithConstraints.maxWidth < 224.dp,
                        )
                        // Skips forward 10_000 from the position at click time. It is enabled only
                        // when seekable.
                        IconButton(
                            onClick = { actions.seek(state.position + 10_000) },
                            modifier = Modifier.size(48.dp).testTag("video-forward"),
                            enabled = state.seekable,
                            content = {
                                Icon(
                                    Ink.fastForward,
                                    stringResource(R.string.mobile_videoForward),
                                    tint = ToolTone.onScrim,
                                )
                            },
                        )
                        // Stop shares the seekable flag for its enabled state, so it is disabled
                        // whenever seeking is.
                        IconButton(
                            onClick = actions.stop,
                            modifier = Modifier.size(48.dp).testTag("video-stop"),
                            enabled = state.seekable,
                            content = {
                                Icon(
                                    Ink.stop,
                                    stringResource(R.string.mobile_videoStop),
                                    tint = ToolTone.onScrim,
                                )
                            },
                        )
                        // Previous, next and picture-in-picture buttons appear only when their
                        // callbacks are non-null.
                        actions.previous?.let { previous ->
                            IconButton(
                                onClick = previous,
                                modifier = Modifier.size(48.dp).testTag("video-previous"),
                                content = {
                                    Icon(
                                        Ink.prev,
                                        stringResource(R.string.mobile_videoPrevious),
                                        tint = ToolTone.onScrim,
                                    )
                                },
                            )
                        }
                        actions.next?.let { next ->
                            IconButton(
                                onClick = next,
                                modifier = Modifier.size(48.dp).testTag("video-next"),
                                content = {
                                    Icon(
                                        Ink.next,
                                        stringResource(R.string.mobile_videoNext),
                                        tint = ToolTone.onScrim,
                                    )
                                },
                            )
                        }
                        actions.pip?.let { pip ->
                            IconButton(
                                onClick = pip,
                                modifier = Modifier.size(48.dp).testTag("video-pip"),
                                content = {
                                    Icon(
                                        Ink.pip,
                                        stringResource(R.string.mobile_videoPip),
                                        tint = ToolTone.onScrim,
                                    )
                                },
                            )
                        }
                        // In compact layouts the header is hidden, so its options, lock and close
                        // buttons move here. locked is always false here, because the transport is
                        // never shown while locked.
                        if (compact) {
                            VideoOptionsButton(actions.options)
                            LockVideoButton(
                                locked = false,
                                onClick = actions.lock,
                            )
                            actions.close?.let { close -> CloseVideoButton(close) }
                        }
                    }
                }
    }
}
