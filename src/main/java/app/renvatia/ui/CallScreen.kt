/*
 * Draws the full call screen from the shared CallManager flows: call state, remote video tracks
 * and the local camera track. Each recomposition chooses between a video grid and a themed scene,
 * then layers the header, a draggable self-preview and the phase-specific controls on top, with
 * the controls last so they draw above everything else. Two effects drive timing: one closes the
 * screen once the phase reaches Idle, and one ticks a clock for the elapsed-time label. The
 * buttons only forward taps to CallManager, and the rendered state changes when the flows emit. In
 * pip mode only the video or scene is drawn.
 */
package app.renvatia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import app.renvatia.core.design.R
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.themedArt
import app.renvatia.ui.kit.ThemeArt
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Fullscreen call screen.
 *
 *  When peers stream video, their tracks fill the screen; otherwise a themed call
 *  scene shows behind the avatar, name and status. The local camera becomes a
 *  draggable preview and the call controls sit at the bottom. */
@Composable
fun CallScreen(onClose: () -> Unit, pip: Boolean = false) {
    // The context is captured here because CallManager.accept needs it when the accept button is
    // tapped.
    val ctx = LocalContext.current
    // Each of these flows recomposes the screen when it emits, so every label, button and video
    // view below follows CallManager without any local copies.
    val state by CallManager.state.collectAsState()
    val remoteTracks by CallManager.remoteTracks.collectAsState()
    val localTrack by CallManager.localTrack.collectAsState()
    val phase = state.phase
    // Close when the call is fully over.
    LaunchedEffect(phase) {
        // The effect reruns on every phase change and reads the current state, so a screen first
        // composed while the phase is already Idle closes at once.
        if (state.phase == CallManager.Phase.Idle) onClose()
    }
    // Ticks the call clock once a second while the call has started.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop reads the latest delegated state on each pass, so it stops within a second of
    // startedAt turning null, and a new startedAt restarts the effect.
    LaunchedEffect(state.startedAt) {
        while (state.startedAt != null) { now = System.currentTimeMillis(); delay(1000) }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(C.bg, RectangleShape)) {
        // Short screens get a smaller avatar and less top padding.
        val cramped = maxHeight < 560.dp
        // A remote track is kept only when its peer entry has video set, so tracks from unknown
        // peers or peers with video off are never rendered.
        val videoPeers = remoteTracks.entries.filter { state.peers[it.key]?.video == true }
        val showing = videoPeers.isNotEmpty() && state.peers.values.any { it.video }
        // The foreground color follows the background: onBlue over video, ink over the themed
        // scene.
        val onBlue = if (showing) C.onBlue else C.ink
        if (showing) Column(Modifier.fillMaxSize()) {
            // One or two peers get a row each, stacked vertically; from three peers on, rows hold
            // two, so three peers give rows of 2 and 1, and five give 2, 2 and 1, each row with an
            // equal share of the height.
            videoPeers.chunked(if (videoPeers.size > 2) 2 else 1).forEach { row ->
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // Only the track is needed here; scaleFill crops a single peer to fill the
                    // screen, while grids use fit scaling with letterboxing.
                    row.forEach { (_, tr) ->
                        VideoView(tr, Modifier.weight(1f).fillMaxHeight(), mirror = false,
                            scaleFill = videoPeers.size == 1)
                    }
                }
            }
        }
        // Without remote video, the themed call scene fills the background.
        if (!showing) ThemeArt(
            R.drawable.game_scene_call,
            Modifier.fillMaxSize().padding(start = 40.dp, end = 40.dp, top = 260.dp, bottom = 140.dp),
        )
        // Picture-in-picture shows only the video or scene, without header and controls.
        if (pip) return@BoxWithConstraints
        // Header — avatar + name/status.
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(top = if (showing || cramped) S.md else S.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is hidden while video shows, because the video already identifies the
            // peers.
            if (!showing) {
                Box(Modifier.size(if (cramped) 64.dp else 96.dp).clip(CircleShape).background(C.blue.copy(alpha = 0.3f), RectangleShape), contentAlignment = Alignment.Center) {
                    // Without an avatar URL, the circle shows the first letter of the title in
                    // upper case, or nothing when the title is empty.
                    state.avatarUrl?.let { AsyncImage(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        ?: Text(state.title.take(1).uppercase(), color = onBlue, style = Txt.display)
                }
            }
            Spacer(Modifier.height(S.md))
            Text(
                state.title, color = onBlue,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Txt.h2,
            )
            // Elapsed time is in whole seconds, floored at zero in case the clock trails
            // startedAt; for example, a 65,400 ms gap gives 65. It is null until the call starts.
            val elapsed = state.startedAt?.let { ((now - it) / 1000).coerceAtLeast(0) }
            val status = when (phase) {
                // Each phase maps to one status line, and phases with no case here show an empty
                // line.
                CallManager.Phase.Outgoing -> stringResource(R.string.chat_callCalling)
                // Distinguish an incoming video offer from a voice one so callers can
                // accept knowing what will happen.
                CallManager.Phase.Incoming -> stringResource(
                    if (state.video) R.string.chat_callIncomingVideo else R.string.chat_callIncoming)
                CallManager.Phase.Connecting -> stringResource(R.string.chat_callConnecting)
                // A missing start time shows a zero clock. Any quality other than "good" or "fair"
                // reads as poor, so an Active call at "fair" shows the clock, a separator and the
                // fair label.
                CallManager.Phase.Active -> callClock(elapsed ?: 0) +
                    // Show the connection band only when it's degraded (below "good"), so a
                    // healthy call keeps its clean clock and a weak link reads an honest cue.
                    if (state.quality != "good") " · " + stringResource(
                        if (state.quality == "fair") R.string.chat_callFair else R.string.chat_callPoor
                    ) else ""
                // Ended calls show the specific result when one matches; otherwise a generic ended
                // label, plus the duration only when it is known and above zero.
                CallManager.Phase.Ended -> when (state.result) {
                    "missed" -> stringResource(R.string.chat_callNoAnswer)
                    "declined" -> stringResource(R.string.chat_callDeclined)
                    "busy" -> stringResource(R.string.chat_callBusy)
                    "failed" -> stringResource(R.string.chat_callFailed)
                    else -> stringResource(R.string.chat_callEnded) +
                        (state.durationSec?.takeIf { it > 0 }?.let { " · " + callClock(it.toLong()) } ?: "")
                }
                else -> ""
            }
            // The status is drawn slightly faded under the title.
            Text(status, color = onBlue.copy(alpha = 0.8f), style = Txt.sm)
        }

        // Local camera preview, top-right and draggable.
        val local = localTrack
        // The self-preview is hidden during an incoming ring even with the camera on, so it never
        // covers the accept and decline choice.
        if (local != null && state.cameraOn && phase != CallManager.Phase.Incoming) {
            // The offset is remembered inside the condition, so the preview returns to its corner
            // whenever it leaves composition and comes back.
            var pipOff by remember { mutableStateOf(IntOffset(0, 0)) }
            Box(
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(S.md)
                    .offset { pipOff }.size(width = 108.dp, height = 160.dp)
                    .clip(Radii.md)
                    .pointerInput(Unit) {
                        // Each drag delta is rounded to whole pixels and added to the stored
                        // offset. Consuming the change keeps the drag from reaching anything
                        // underneath.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            pipOff = IntOffset(
                                pipOff.x + dragAmount.x.roundToInt(),
                                pipOff.y + dragAmount.y.roundToInt(),
                            )
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) { VideoView(local, Modifier.fillMaxSize(), mirror = state.frontCamera, scaleFill = true, overlay = true) }
        }

        // Controls float at the bottom — the last child so they draw above the local
        // camera preview.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                .padding(start = S.lg, end = S.lg, bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A ringing call shows only decline and accept. Idle and Ended show no controls, which
            // leaves the final status visible until the screen closes.
            if (phase == CallManager.Phase.Incoming) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The decline and accept faces are red and green, which RoundButton recognises
                    // so their glyphs stay onBlue.
                    RoundButton(onBlue, Ink.callEnd, stringResource(R.string.chat_decline), C.red) { CallManager.decline() }
                    // The accept glyph is a camera for a video offer and a handset for a voice
                    // one.
                    RoundButton(onBlue, if (state.video) Ink.videocam else Ink.call, stringResource(R.string.chat_accept), C.green) { CallManager.accept(ctx) }
                }
            } else if (phase != CallManager.Phase.Idle && phase != CallManager.Phase.Ended) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The toggles signal their state with face color: a faint face for the normal
                    // setting and a solid onBlue face when highlighted, which makes RoundButton
                    // tint the glyph C.bg.
                    RoundButton(onBlue, if (state.micOn) Ink.mic else Ink.micOff, stringResource(R.string.chat_controlMic), if (state.micOn) onBlue.copy(alpha = 0.18f) else onBlue) { CallManager.toggleMic() }
                    RoundButton(onBlue, if (state.cameraOn) Ink.videocam else Ink.videocamOff, stringResource(R.string.chat_controlCamera), if (state.cameraOn) onBlue.copy(alpha = 0.18f) else onBlue.copy(alpha = 0.08f)) { CallManager.toggleCamera() }
                    RoundButton(onBlue, if (state.speaker) Ink.volume else Ink.phoneInTalk, stringResource(R.string.chat_controlSpeaker), if (state.speaker) onBlue else onBlue.copy(alpha = 0.18f)) { CallManager.toggleSpeaker() }
                }
                // The screen-share flow is collected only while call controls are shown.
                val sharing by CallManager.sharingScreen.collectAsState()
                // While ringing/dialing with the camera off there's nothing to flip/share yet —
                // just the end button, centered. Once video is on or the call is connected, the
                // sub-controls surface (flip only when camera live; share when connected).
                if (!state.cameraOn && phase != CallManager.Phase.Active) {
                    // End goes through the same hangUp call as the end button in the full row
                    // below.
                    RoundButton(onBlue, Ink.callEnd, stringResource(R.string.chat_controlEnd), C.red) { CallManager.hangUp() }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Flip appears only with the camera on; share appears only in Active, so a
                        // connecting call with the camera on shows flip and end.
                        if (state.cameraOn) RoundButton(onBlue, Ink.cameraSwitch, stringResource(R.string.chat_controlFlip), onBlue.copy(alpha = 0.18f)) { CallManager.flipCamera() }
                        // The share button stops an active share directly, but starting a share
                        // goes through the optional requestScreenShare hook, and the tap does
                        // nothing when no hook is set.
                        if (phase == CallManager.Phase.Active) RoundButton(onBlue,
                            if (sharing) Ink.stopScreenShare else Ink.screenShare,
                            stringResource(R.string.chat_controlShare),
                            if (sharing) onBlue else onBlue.copy(alpha = 0.18f),
                            onClick = {
                                if (sharing) CallManager.stopScreenShare()
                                else CallManager.requestScreenShare?.invoke()
                            },
                        )
                        RoundButton(onBlue, Ink.callEnd, stringResource(R.string.chat_controlEnd), C.red) { CallManager.hangUp() }
                    }
                }
            }
        }
    }
}

/**
 * Draws a round 62dp call control with a glyph and an optional caption in an 80dp column. The
 * glyph color comes from comparing the face color with known colors, and painted art replaces the
 * vector glyph when the style asks for it and themed art exists.
 */
@Composable
private fun RoundButton(
    contentColor: Color,
    icon: ImageVector,
    label: String,
    bg: Color,
    onClick: () -> Unit,
) {
    // End / Accept keep the onBlue glyph.
    val tint = when (bg) {
        // Matching is by color equality, so a face passed as onBlue takes C.bg; for example, the
        // muted mic button passes onBlue and gets a C.bg glyph.
        C.red, C.green -> C.onBlue
        // Active toggle (face painted in `contentColor`): glyph takes the background color.
        contentColor -> C.bg
        else -> contentColor
    }
    // The fixed 80dp width keeps buttons evenly spaced under SpaceEvenly, even when captions
    // differ in length.
    Column(Modifier.width(80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Chunky call control; the caller picks the face color.
        Box(
            Modifier
                .size(62.dp)
                .chunky(31.dp, bg, bg.copy(alpha = 0.6f), 4.dp, null,
                    onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Painted art is used only when the style enables 3D art and both the icon mapping and
            // themedArt yield a resource; otherwise the tinted vector icon is the fallback.
            val callArt = if (C.style.art3d) callControlArt(icon) else null
            val themed = callArt?.let { themedArt(it) }
            if (themed != null) {
                Image(
                    painter = painterResource(themed),
                    contentDescription = label.takeIf { it.isNotBlank() },
                    modifier = Modifier.size(42.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(icon, contentDescription = label.takeIf { it.isNotBlank() }, modifier = Modifier.size(28.dp), tint = tint)
            }
        }
        // A blank label also means no content description, so the button is announced without
        // text.
        if (label.isNotBlank()) {
            Text(label, modifier = Modifier.padding(top = 4.dp), color = contentColor, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Txt.xs)
        }
    }
}

/**
 * Shows a WebRTC track in a SurfaceViewRenderer. The renderer is created once per track, attached
 * as the track's sink, and released with it.
 */
@Composable
private fun VideoView(track: org.webrtc.VideoTrack, modifier: Modifier, mirror: Boolean, scaleFill: Boolean, overlay: Boolean = false) {
    // Keying on the track means a new track gets a fresh renderer, and the old one is released
    // through onRelease rather than reused.
    key(track) {
        // The renderer shares CallManager's EGL context and has its scaling fixed at creation, so
        // later changes to scaleFill take no effect until the track changes. Mirroring is
        // reapplied on every update. On release, errors from removing the sink are swallowed so
        // the renderer is always released.
        AndroidView(
            factory = { c ->
                val r = SurfaceViewRenderer(c)
                r.init(CallManager.egl.eglBaseContext, null)
                r.setScalingType(
                    if (scaleFill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                )
                r.setEnableHardwareScaler(true)
                // Overlay surface so the local preview draws above the remote video surfaces.
                if (overlay) r.setZOrderMediaOverlay(true)
                track.addSink(r)
                r
            },
            modifier = modifier,
            update = { it.setMirror(mirror) },
            onRelease = { v -> try { track.removeSink(v) } catch (_: Throwable) {}; v.release() },
        )
    }
}

/** Painted art for the call control icons, or null when an icon has none. */
private fun callControlArt(vector: ImageVector): Int? = when (vector) {
    // Icons are matched by ImageVector equality, and any icon not listed maps to null, which makes
    // RoundButton fall back to the vector glyph.
    Ink.call -> R.drawable.game_call_answer_v231
    Ink.callEnd -> R.drawable.game_call_end_v231
    Ink.mic -> R.drawable.game_call_mic_v231
    Ink.micOff -> R.drawable.game_call_mic_off_v231
    Ink.videocam -> R.drawable.game_call_camera_v231
    Ink.videocamOff -> R.drawable.game_call_camera_off_v231
    Ink.volume -> R.drawable.game_call_speaker_v231
    Ink.phoneInTalk -> R.drawable.game_call_earpiece_v231
    Ink.cameraSwitch -> R.drawable.game_call_flip_v231
    Ink.screenShare -> R.drawable.game_call_share_v231
    Ink.stopScreenShare -> R.drawable.game_call_share_stop_v231
    else -> null
}
