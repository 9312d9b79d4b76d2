/*
 * Plays one video source inside Compose, starting a Media3 engine or a VLC engine and switching to
 * VLC when Media3 fails to build or reports a fallback reason. Playback state lives in remembered
 * variables keyed by the source key and the user id, and changing vlc, restart or some source
 * fields builds a fresh engine that starts at the resume position. One effect sets up each engine
 * and releases it, and a polling loop copies the engine's state into Compose every 250 ms and
 * handles repeat and end of playback. A touch layer, the controls and the options sheet all write
 * back into the same state, while VideoFullscreenBars hides the system bars in landscape and
 * restores them afterwards.
 */
package app.renvatia.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.util.Rational
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.renvatia.LogBus
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.ActiveMediaFiles
import app.renvatia.player.Media3Video
import app.renvatia.player.Music
import app.renvatia.player.VideoEqualizer
import app.renvatia.player.VideoHost
import app.renvatia.player.VideoRepeat
import app.renvatia.player.VideoSource
import app.renvatia.player.VlcTracks
import app.renvatia.player.VlcVideo
import app.renvatia.player.createVideoEngine
import kotlin.math.abs
import kotlinx.coroutines.delay
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Shows a player for source. A non-null onBack turns on back handling and landscape fullscreen
 * bars, startPlaying sets the first play intent, and allowPip lets the player offer and honour
 * picture-in-picture.
 */
@Composable
fun RenvaTiaVideo(
    source: VideoSource,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onProgress: (Long, Long) -> Unit = { _, _ -> },
    onEnded: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onPrev: (() -> Unit)? = null,
    allowPip: Boolean = false,
    startPlaying: Boolean = true,
    onPlayingChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // The activity is found by unwrapping the context and may be null, so every later use of it is
    // null-guarded.
    val activity = remember(context) { context.activity() }
    val orientation = LocalConfiguration.current.orientation
    // The bars are hidden only when a back callback exists and the screen is landscape, so
    // rotating the device reruns the effect and brings them back.
    VideoFullscreenBars(activity, onBack != null && orientation == Configuration.ORIENTATION_LANDSCAPE)
    // The user id is part of most keys below, so switching user resets the playback state and
    // builds a new engine.
    val userId = RenvaTiaAuth.userId(context)

    // VLC-only sources start with VLC; once a fallback sets this to true, it stays true for the
    // rest of this source.
    var vlc by remember(source.key, userId, source.vlcOnly) { mutableStateOf(source.vlcOnly) }
    // Only used as a remember key for the engine, so raising it by one rebuilds the engine of the
    // current type.
    var restart by remember(source.key, userId) { mutableIntStateOf(0) }
    // Read when the engine factory runs, so callers set it to the current position before they
    // change vlc or restart.
    var resume by remember(source.key, userId) { mutableLongStateOf(source.resumeMs) }
    var position by remember(source.key, userId) { mutableLongStateOf(source.resumeMs) }
    var duration by remember(source.key, userId) { mutableLongStateOf(0L) }
    var playing by remember(source.key, userId) { mutableStateOf(false) }
    var failed by remember(source.key, userId) { mutableStateOf(false) }
    // Decides whether the next engine starts playing in the setup effect, which carries the play
    // intent across rebuilds.
    var shouldPlay by remember(source.key, userId) { mutableStateOf(startPlaying) }
    // These view settings are keyed only by the source, so they survive a change of user.
    var controls by remember(source.key) { mutableStateOf(true) }
    var locked by remember(source.key) { mutableStateOf(false) }
    var options by remember(source.key) { mutableStateOf(false) }
    var fill by remember(source.key) { mutableStateOf(false) }
    var scale by remember(source.key, userId) { mutableStateOf(MediaPlayer.ScaleType.SURFACE_BEST_FIT) }
    var hardware by remember(source.key, userId) { mutableStateOf(true) }
    var repeat by remember(source.key, userId) { mutableStateOf(VideoRepeat()) }
    var volume by remember(source.key, userId) { mutableFloatStateOf(1f) }
    var equalizer by remember(source.key, userId) { mutableStateOf<VideoEqualizer?>(null) }
    var tracks by remember(source.key, userId) { mutableStateOf<VlcTracks?>(null) }
    var seekable by remember(source.key, userId) { mutableStateOf(false) }
    var buffering by remember(source.key, userId) { mutableStateOf(false) }
    // Mirrors engine.playRequested while not ended; it drives keepScreenOn and the play or pause
    // state of the controls.
    var requested by remember(source.key, userId) { mutableStateOf(startPlaying) }
    var speed by remember(source.key) { mutableFloatStateOf(1f) }
    var subtitleDelay by remember(source.key) { mutableLongStateOf(0L) }
    var audioDelay by remember(source.key) { mutableLongStateOf(0L) }
    var subtitleScale by remember(source.key) { mutableFloatStateOf(1f) }
    // An empty string shows nothing; any other text clears itself after 1.5 s.
    var indicator by remember(source.key) { mutableStateOf("") }
    var videoAspect by remember(source.key, userId) { mutableStateOf<Float?>(null) }

    // Any key change builds a new engine, and the setup effect keyed on the old engine releases
    // it.
    val engine = remember(source.key, source.uri, userId, vlc, source.vlcOnly, restart, source.subtitles) {
        // A failure in the constructor gives a null engine instead of a crash; null marks the
        // player failed and, for Media3, sets off the VLC fallback below.
        val result = runCatching {
            createVideoEngine(
                source,
                vlc,
                { Media3Video(context, source.copy(resumeMs = resume)) },
                { VlcVideo(context, source.copy(resumeMs = resume), hardware, subtitleScale, tracks) },
            )
        }
        result.exceptionOrNull()?.let { e ->
            val frames = e.stackTrace.take(5).joinToString(">") { "${it.className}.${it.methodName}:${it.lineNumber}" }
            LogBus.log(
                "VIDEO",
                (if (vlc) "VLC" else "Media3") + " initialization-failed=" + e.javaClass.simpleName + " frames=" + frames,
            )
        }
        result.getOrNull()
    }
    // The polling loop runs for the whole life of an engine, so it calls these wrappers to reach
    // the newest callbacks without restarting.
    val latestProgress by rememberUpdatedState(onProgress)
    val latestEnded by rememberUpdatedState(onEnded)
    val latestPlaying by rememberUpdatedState(onPlayingChange)
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    DisposableEffect(engine) {
        // The video and its subtitle files are acquired for this engine's lifetime; the same
        // captured list is released on dispose, so every acquire is matched.
        val files = listOf(source.uri) + source.subtitles.map { it.uri }
        // Set right away because a null engine never enters the polling loop, which would
        // otherwise update it.
        failed = engine == null
        // Applies the remembered speed, volume and VLC-only settings to each new engine, so they
        // carry across rebuilds.
        engine?.speed(speed)
        engine?.volume(volume)
        if (engine is VlcVideo) {
            engine.subtitleDelay(subtitleDelay)
            engine.audioDelay(audioDelay)
            engine.equalize(equalizer)
        }
        files.forEach { ActiveMediaFiles.acquire(it) }
        if (shouldPlay) {
            // Music that is playing is toggled off before the video starts, so only one of them
            // plays.
            if (Music.now.value.playing) Music.toggle()
            engine?.play()
        }
        // Keep playing in picture-in-picture; pause only when the activity really stops.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && (activity == null || !activity.isInPictureInPictureMode)) {
                // A null activity counts as not being in picture-in-picture, so a stop then
                // pauses.
                engine?.pause()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Position and duration are read before release, so the last progress report holds
            // real values.
            engine?.let { onProgress(it.position, it.duration) }
            engine?.release()
            files.forEach { ActiveMediaFiles.release(it) }
        }
    }
    // The orientation and brightness at entry are saved and put back on dispose, which undoes the
    // rotate option and brightness drags.
    DisposableEffect(activity) {
        val requestedOrientation = activity?.requestedOrientation
        val brightness = activity?.window?.attributes?.screenBrightness
        onDispose {
            if (activity != null && requestedOrientation != null) {
                activity.requestedOrientation = requestedOrientation
            }
            // Brightness is restored only when a value was captured.
            if (brightness != null) {
                activity?.window?.let { window ->
                    window.attributes = window.attributes.apply { screenBrightness = brightness }
                }
            }
        }
    }
    LaunchedEffect(engine) {
        // A null Media3 engine switches to VLC once; if VLC also fails, vlc is already true, so
        // nothing loops and the Retry button stays shown.
        if (engine == null && !vlc) {
            LogBus.log("VIDEO", "fallback Media3 -> VLC reason=initialization-failed")
            vlc = true
        }
        // endHandled makes onEnded fire once for each end; it resets as soon as the engine is no
        // longer ended.
        var endHandled = false
        var ticks = 0
        // The captured engine is fixed for this run; the loop ends when a new engine cancels this
        // effect or when a fallback breaks out.
        while (engine != null) {
            position = engine.position
            duration = engine.duration
            playing = engine.playing
            failed = engine.failed
            requested = engine.playRequested && !engine.ended
            seekable = engine.seekable
            buffering = engine.buffering
            engine.videoAspectRatio?.let { videoAspect = it }
            latestPlaying(playing)
            // A fallback at run time saves the position and play intent into resume and shouldPlay
            // before setting vlc, so the VLC engine carries on from there.
            if (!vlc && engine.fallbackReason != null) {
                LogBus.log(
                    "VIDEO",
                    "fallback Media3 -> VLC reason=" + engine.fallbackReason + " at=" + position +
                        " requested=" + engine.playRequested,
                )
                resume = position
                shouldPlay = engine.playRequested
                vlc = true
                break
            }
            val ended = engine.ended
            // Repeat is checked only while play is requested; a non-null target means seek there,
            // and play again if playback had already ended.
            val target = if (engine.playRequested) repeat.target(position, ended, seekable, duration) else null
            if (target != null) {
                engine.seek(target)
                if (ended) engine.play()
                endHandled = false
            } else if (engine.ended && !endHandled) {
                latestEnded?.invoke()
                endHandled = true
            }
            if (!engine.ended) endHandled = false
            // Counts polls for the progress report below.
            ticks++
            // Report progress every 20 ticks (about every 5 seconds).
            if (ticks % 20 == 0) latestProgress(position, duration)
            delay(250L)
        }
    }
    // The timer restarts whenever one of these keys changes, so showing the controls again starts
    // a new 4.5 s hide; pausing, locking or opening options cancels it.
    LaunchedEffect(playing, controls, options, locked) {
        if (playing && controls && !options && !locked) {
            delay(4500L)
            controls = false
        }
    }
    // Each new text restarts the timer, so quick successive changes keep the indicator shown.
    LaunchedEffect(indicator) {
        if (indicator.isNotEmpty()) {
            delay(1500L)
            indicator = ""
        }
    }
    if (onBack != null) {
        BackHandler {
            // While locked, back only unlocks; a second back calls onBack.
            if (locked) locked = false else onBack()
        }
    }
    val audio = remember(context) { context.getSystemService(AudioManager::class.java) }
    // Picture-in-picture counts only when this player allows it and the host reports it.
    val inPip = allowPip && VideoHost.pip

    Box(modifier.background(C.navy).testTag("video-stage")) {
        // The key makes the views below be created again for each engine, so their factory binds
        // the new player or layout.
        key(engine) {
            if (engine is Media3Video) {
                AndroidView(
                    factory = { c ->
                        PlayerView(c).apply {
                            player = engine.player
                            useController = false
                            // Only the first value; update then follows requested.
                            keepScreenOn = startPlaying
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        view.resizeMode = if (fill) {
                            // Fill crops to the view by zooming; otherwise the whole picture fits
                            // inside.
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        } else {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                        view.keepScreenOn = requested
                        view.subtitleView?.setFractionalTextSize(subtitleScale * 0.0533f)
                    },
                )
            }
            if (engine is VlcVideo) {
                AndroidView(
                    factory = { c -> VLCVideoLayout(c).also { engine.attach(it) } },
                    modifier = Modifier.fillMaxSize(),
                    update = { layout ->
                        engine.scale(scale)
                        layout.keepScreenOn = requested
                    },
                )
            }
        }
        // The touch layer is left out in picture-in-picture.
        if (!inPip) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(engine, locked) {
                        detectTapGestures(
                            onTap = { controls = !controls },
                            onDoubleTap = { offset ->
                                if (!locked && seekable && engine != null) {
                                    // A double tap on the right half skips ahead and on the left
                                    // half skips back.
                                    val forward = offset.x > size.width / 2f
                                    // The result never goes below zero; for example, a left double
                                    // tap at 4000 ms seeks to 0.
                                    val target = (position + if (forward) 10_000L else -10_000L).coerceAtLeast(0L)
                                    engine.seek(target)
                                    indicator = if (forward) "+10s" else "-10s"
                                }
                            },
                        )
                    }
                    .pointerInput(engine, locked) {
                        // While locked, the drag detector is not installed, so drags do nothing.
                        if (locked) return@pointerInput
                        var target = position
                        var horizontal: Boolean? = null
                        var volumeSteps = 0f
                        detectDragGestures(
                            onDragStart = {
                                target = position
                                horizontal = null
                                volumeSteps = 0f
                            },
                            onDragEnd = { if (horizontal == true && seekable) engine?.seek(target) },
                        ) { change, drag ->
                            change.consume()
                            // The first drag delta fixes the direction for the whole gesture, so a
                            // scrub does not turn into a volume change halfway.
                            val isHorizontal = horizontal ?: (abs(drag.x) > abs(drag.y)).also { horizontal = it }
                            when {
                                // Horizontal drag scrubs, left half sets brightness, right half sets volume.
                                isHorizontal -> if (seekable && duration > 0L) {
                                    // The drag distance as a share of the width is scaled by the
                                    // duration; with a 600000 ms video and a 1080 px wide view,
                                    // 108 px adds 60000 ms. The seek happens only when the drag
                                    // ends.
                                    target = (target + (drag.x / size.width * duration).toLong()).coerceIn(0L, duration)
                                    indicator = "${target / 1000}s"
                                }
                                change.position.x < size.width / 2f -> activity?.window?.let { window ->
                                    val params = window.attributes
                                    // A negative brightness means the window follows the system
                                    // setting, so the drag starts from 0.5. Dragging up raises it:
                                    // a tenth of the height from 0.5 gives 0.6, kept between 0.01
                                    // and 1.
                                    val current = if (params.screenBrightness < 0f) 0.5f else params.screenBrightness
                                    params.screenBrightness = (current - drag.y / size.height).coerceIn(0.01f, 1f)
                                    window.attributes = params
                                    indicator = "${(params.screenBrightness * 100).toInt()}%"
                                }
                                else -> audio?.let { manager ->
                                    val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                    // Fractional steps build up and only whole steps are applied;
                                    // with a maximum of 15, dragging up a tenth of the height
                                    // gives 1.5, so 1 step is applied and 0.5 is kept.
                                    volumeSteps -= drag.y / size.height * max
                                    val steps = volumeSteps.toInt()
                                    if (steps != 0) {
                                        volumeSteps -= steps
                                        val level = (manager.getStreamVolume(AudioManager.STREAM_MUSIC) + steps)
                                            .coerceIn(0, max)
                                        // Flags of zero change the level with no system volume UI.
                                        manager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
                                        indicator = "$level/$max"
                                    }
                                }
                            }
                        }
                    },
            )
        }
        // The indicator is drawn over the centre of the video.
        if (indicator.isNotEmpty() && !inPip) {
            Text(
                indicator,
                Modifier
                    .align(Alignment.Center)
                    .background(C.navy.copy(alpha = 0.8f))
                    .padding(S.md),
                color = C.onBlue,
                style = Txt.h2,
            )
        }
        if (!inPip) {
            // The controls are also forced visible while failed or paused, so the user can always
            // act on a stopped or broken player.
            val controlState = VideoControlState(
                source.title,
                position,
                duration,
                requested,
                seekable,
                buffering,
                controls || failed || !requested,
                locked,
            )
            // Picture-in-picture is offered only if allowed, the source is not private, the app
            // lock is off, the API level is 26 or higher, an activity exists and the device has
            // the feature.
            val onPip: (() -> Unit)? = if (
                allowPip && !source.private && !AppLock.session.enabled &&
                Build.VERSION.SDK_INT >= 26 && activity != null &&
                activity.packageManager.hasSystemFeature("android.software.picture_in_picture")
            ) {
                {
                    // Any failure to enter picture-in-picture is swallowed; the requested aspect
                    // ratio is always 16:9.
                    runCatching {
                        activity.enterPictureInPictureMode(
                            PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
                        )
                    }
                }
            } else {
                // With null, the controls get no picture-in-picture action.
                null
            }
            val actions = VideoActions(
                {
                    // Pauses when the engine wants to play and has not ended; otherwise plays,
                    // which also restarts a finished video. After play, requested is read back
                    // from the engine, so a null engine stays not requested.
                    if (engine != null && engine.playRequested && !engine.ended) {
                        engine.pause()
                        shouldPlay = false
                        requested = false
                    } else {
                        engine?.play()
                        shouldPlay = true
                        requested = engine != null && engine.playRequested
                    }
                    controls = true
                },
                {
                    // Stop resets repeat and both position and resume to zero, so a later rebuild
                    // also starts at the beginning.
                    repeat = VideoRepeat()
                    engine?.pause()
                    engine?.seek(0L)
                    position = 0L
                    resume = 0L
                    shouldPlay = false
                    requested = false
                    controls = true
                },
                { ms ->
                    engine?.seek(ms.coerceAtLeast(0L))
                    controls = true
                },
                { options = true },
                { locked = !locked },
                { controls = true },
                onBack,
                onNext,
                onPrev,
                onPip,
            )
            // The bars only follow the video's own aspect ratio when the picture is not cropped.
            val aspect = if (engine is VlcVideo) {
                // VLC scaling other than best fit, or Media3 fill, crops the picture, so the
                // controls get no aspect ratio.
                if (scale != MediaPlayer.ScaleType.SURFACE_BEST_FIT) null else videoAspect
            } else if (fill) {
                null
            } else {
                videoAspect
            }
            VideoControls(controlState, actions, videoAspect = aspect)
        }
        if (failed && !inPip) {
            // Shown only while failed and not in picture-in-picture.
            NeutralTools {
                TextButton(onClick = {
                    resume = position
                    shouldPlay = engine?.playRequested ?: startPlaying
                    restart++
                }) { Text("Retry") }
                // Offered only while still on Media3 and the source is not already VLC-only.
                if (!vlc && !source.vlcOnly) {
                    TextButton(onClick = {
                        resume = position
                        shouldPlay = engine?.playRequested ?: startPlaying
                        vlc = true
                    }) { Text("Try VLC") }
                }
            }
        }
    }
    if (options) {
        VideoOptions(
            source,
            engine,
            speed,
            { value ->
                speed = value
                // The remembered value is applied again to later engines by the setup effect.
                engine?.speed(value)
            },
            volume,
            { value ->
                volume = value
                engine?.volume(value)
            },
            repeat,
            { repeat = it },
            position,
            duration,
            seekable,
            { ms ->
                engine?.seek(ms)
                // Seeking from the options also shows the controls.
                controls = true
            },
            fill,
            { fill = it },
            scale,
            { type ->
                scale = type
                (engine as? VlcVideo)?.scale(type)
            },
            hardware,
            { enabled ->
                // Decoding mode is fixed at creation, so rebuild the engine at the current position.
                tracks = (engine as? VlcVideo)?.selectedTracks()
                // The selected tracks are saved first so the rebuilt VLC engine receives them in
                // its constructor.
                hardware = enabled
                resume = position
                shouldPlay = engine != null && engine.playRequested
                restart++
            },
            subtitleScale,
            { value ->
                subtitleScale = value
                // VLC takes the subtitle size at creation, so it has to be rebuilt.
                if (vlc) {
                    // Media3 takes the new size through the view's update, so only VLC needs a
                    // rebuild.
                    tracks = (engine as? VlcVideo)?.selectedTracks()
                    resume = position
                    shouldPlay = engine != null && engine.playRequested
                    restart++
                }
            },
            subtitleDelay,
            { ms ->
                subtitleDelay = ms
                (engine as? VlcVideo)?.subtitleDelay(ms)
            },
            audioDelay,
            { ms ->
                audioDelay = ms
                (engine as? VlcVideo)?.audioDelay(ms)
            },
            equalizer,
            { value ->
                equalizer = value
                (engine as? VlcVideo)?.equalize(value)
            },
            {
                options = false
                controls = true
                // Rotate swaps between portrait and landscape; the activity effect puts the entry
                // orientation back on dispose.
                activity?.requestedOrientation =
                    if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
            },
            {
                // A manual switch saves position and play intent the same way as an automatic
                // fallback.
                resume = position
                shouldPlay = engine != null && engine.playRequested
                LogBus.log("VIDEO", "fallback Media3 -> VLC reason=manual")
                vlc = true
                options = false
            },
            { options = false },
        )
    }
}

/**
 * Hides the status and navigation bars while fullscreen is true and, on dispose, shows again only
 * the bars that were visible before.
 */
@Composable
fun VideoFullscreenBars(activity: Activity?, fullscreen: Boolean) {
    // When fullscreen flips, the old dispose restores the bars before the new run decides whether
    // to hide them.
    DisposableEffect(activity, fullscreen) {
        val window = activity?.window
        val decor = window?.decorView
        if (window != null && decor != null && fullscreen) {
            val controller = WindowInsetsControllerCompat(window, decor)
            val insets = ViewCompat.getRootWindowInsets(decor)
            // Remember which bars were visible so they can be restored afterwards.
            val statusVisible = if (Build.VERSION.SDK_INT < 30) {
                (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
            } else {
                // Before API 30 visibility comes from the legacy flags; from API 30 it comes from
                // the insets, and unknown insets count as visible.
                insets?.isVisible(WindowInsetsCompat.Type.statusBars()) ?: true
            }
            val navigationVisible = if (Build.VERSION.SDK_INT < 30) {
                (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
            } else {
                insets?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: true
            }
            val behavior = controller.systemBarsBehavior
            // Swiping brings the bars back briefly without leaving fullscreen.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            onDispose {
                // Only bars that were visible at entry are shown again, so bars hidden elsewhere
                // stay hidden.
                controller.systemBarsBehavior = behavior
                if (statusVisible) controller.show(WindowInsetsCompat.Type.statusBars())
                if (navigationVisible) controller.show(WindowInsetsCompat.Type.navigationBars())
            }
        } else onDispose { }
    }
}

/**
 * Walks the chain of wrapper base contexts until it finds an Activity, or returns null when the
 * chain ends without one.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
