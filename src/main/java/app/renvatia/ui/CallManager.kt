/*
 * Runs a single WebRTC voice or video call at a time as a phase machine published through a
 * StateFlow, sending signaling frames through ChatHub.signal and managing one PeerConnection per
 * remote user. An outgoing call goes startCall, then prepareMedia, then a call.start frame, while
 * received frames enter through handle and are queued onto the main-thread scope, so state changes
 * run on one thread in arrival order. Offers, answers and ICE candidates travel as call.offer,
 * call.answer and call.ice frames, and candidates that arrive early wait until the remote
 * description is set. finish is the one teardown path: it disposes every connection, capturer and
 * audio resource, restores audio routing, publishes Ended and returns to Idle after a short pause.
 * Asynchronous callbacks capture the call id and connection they were made for and check current
 * or currentPeer first, so callbacks from an ended call or a replaced connection are dropped.
 */
package app.renvatia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import app.renvatia.LogBus
import app.renvatia.chat.ChatHub
import app.renvatia.net.ChatApi

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject
import org.webrtc.AddIceObserver
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/** The SDP carried by a signaling frame. */
private fun sdpOf(f: JSONObject): String = f.optString("sdp")

/** The one live call, kept as a state machine. */
object CallManager {

    // Idle and Ended both mean there is no live call, and the guards in startCall, handleFrame,
    // current and finish treat them alike. Outgoing and Incoming are the ringing phases,
    // Connecting waits for the first ICE connection, and only an ICE CONNECTED event moves the
    // call to Active.
    enum class Phase { Idle, Outgoing, Incoming, Connecting, Active, Ended }

    // One remote participant as the UI shows them. video and muted come from that peer's
    // call.update frames, and addPeer starts video at the call's kind.
    data class Peer(
        val userId: String,
        val name: String,
        val avatarUrl: String?,
        val video: Boolean = true,
        val muted: Boolean = false,
    )

    // Immutable snapshot of the call, and every change writes a whole new copy, so collectors
    // always see a consistent state. startedAt is set only on the first move to Active, and result
    // and durationSec are filled in only by finish.
    data class State(
        val phase: Phase = Phase.Idle,
        val callId: String? = null,
        val conversationId: String? = null,
        val video: Boolean = false,
        val title: String = "",
        val avatarUrl: String? = null,
        val peers: Map<String, Peer> = emptyMap(),
        val micOn: Boolean = true,
        val cameraOn: Boolean = true,
        val frontCamera: Boolean = true,
        val speaker: Boolean = false,
        val startedAt: Long? = null,
        val result: String? = null,
        val quality: String = "good",
        val durationSec: Int? = null,
    )

    /** Main-thread scope; a supervisor keeps one failed job from cancelling the rest. */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Each write replaces the value with a copy of the previous State, so equal snapshots are not
    // re-emitted.
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    // Incoming video by peer id, filled by onTrack and pruned by dropPeer and finish.
    val remoteTracks = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    // The local camera track. It stays null in a voice call until toggleCamera starts the camera,
    // and screen sharing swaps senders but leaves this value alone.
    val localTrack = MutableStateFlow<VideoTrack?>(null)
    // EGL context shared by the capture helpers and the hardware codec factories. It is created on
    // first use and never released in this object.
    val egl: EglBase by lazy { EglBase.create() }

    // Host hooks: onRing fires for an incoming call, onActive when the user starts or accepts one,
    // and onEnded from finish with the ended state.
    var onRing: ((Context, State) -> Unit)? = null
    var onActive: ((Context, State) -> Unit)? = null
    var onEnded: ((Context, State) -> Unit)? = null
    // Receives whether video is needed. When it is unset, accept declines the call instead.
    var askPermissions: ((Boolean) -> Unit)? = null
    var askCameraPermission: (() -> Unit)? = null
    var requestScreenShare: (() -> Unit)? = null

    // One connection per remote user id. A connection counts as current only while it is still the
    // entry here, which is how late callbacks detect a dropped or replaced peer.
    private val pcs = mutableMapOf<String, PeerConnection>()
    // Peers whose remote description has been applied. Candidates for any other peer are held in
    // pendingIce.
    private val remoteReady = mutableSetOf<String>()
    // Peers this side sent an offer to. Only these restart ICE after a failure.
    private val offered = mutableSetOf<String>()
    // ICE restart count per peer, used only in log lines.
    private val restarts = mutableMapOf<String, Int>()
    // Candidate types gathered locally and received from each peer, for the log.
    private val localTypes = mutableMapOf<String, MutableMap<String, Int>>()
    private val remoteTypes = mutableMapOf<String, MutableMap<String, Int>>()
    // Counts one candidate type for a peer. For example, two host candidates gathered for peer A
    // leave localTypes[A] = {host=2}.
    private fun bump(map: MutableMap<String, MutableMap<String, Int>>, id: String, type: String) {
        val m = map.getOrPut(id) { mutableMapOf() }
        m[type] = (m[type] ?: 0) + 1
    }
    // Takes the token after " typ " in a candidate line, so "... typ relay raddr ..." gives relay.
    // A line without it counts as ?.
    internal fun typeOf(sdp: String): String =
        Regex(" typ (\\w+)").find(sdp)?.groupValues?.get(1) ?: "?"

    /** What the negotiation saw, for the exported log. */
    private fun iceSummary(peerId: String): String {
        // For example, {host=2, relay=1} prints as host=2 relay=1, and a peer with no entry prints
        // none.
        fun fmt(m: Map<String, Int>?) =
            m?.entries?.joinToString(" ") { "${it.key}=${it.value}" } ?: "none"
        return "local[${fmt(localTypes[peerId])}] remote[${fmt(remoteTypes[peerId])}]" +
            " ice=${iceServers.size} servers"
    }

    // Finds the nominated candidate pair whose state is succeeded, then resolves its local and
    // remote candidate ids to their candidate types and logs something like host → relay. If no
    // pair matches yet, both types log as null.
    private fun logRoute(peerId: String, pc: PeerConnection) {
        pc.getStats { report ->
            val pair = report.statsMap.values.firstOrNull {
                it.type == "candidate-pair" &&
                    it.members["nominated"] == true &&
                    it.members["state"] == "succeeded"
            }
            val local = pair?.members?.get("localCandidateId")
            val remote = pair?.members?.get("remoteCandidateId")
            val localType = report.statsMap.values.firstOrNull { it.id == local }
                ?.members?.get("candidateType")
            val remoteType = report.statsMap.values.firstOrNull { it.id == remote }
                ?.members?.get("candidateType")
            scope.launch {
                LogBus.log("CALL", "connected via $localType → $remoteType · ${iceSummary(peerId)}")
            }
        }
    }
    // Remote candidates that arrived before the peer's connection existed or before its remote
    // description was set. flushIce drains them.
    private val pendingIce = mutableMapOf<String, MutableList<IceCandidate>>()
    // Set by each public entry point. finish checks isInitialized before using it.
    private lateinit var app: Context
    // Servers for the current call, chosen by prepareMedia and reapplied on an ICE restart.
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    // The last non-empty server list fetched, the user id it was fetched for, and the
    // elapsedRealtime until which it may serve as a fallback.
    private var lastIce: List<PeerConnection.IceServer> = emptyList()
    private var lastIceOwner: String? = null
    private var lastIceUntil = 0L

    // Built on the first prepareMedia and kept across calls. The capture and audio objects below
    // belong to one call and are disposed in finish.
    private var factory: PeerConnectionFactory? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: org.webrtc.VideoSource? = null
    private var audioSource: org.webrtc.AudioSource? = null
    private var audioTrack: org.webrtc.AudioTrack? = null

    // Held only while call audio is routed. routeAudio(false) releases it.
    private var audioFocus: android.media.AudioFocusRequest? = null
    private var audioDevices: android.media.AudioDeviceCallback? = null
    // Tone played while an outgoing call rings. It is stopped on the first connection or by
    // finish.
    private var ringback: android.media.ToneGenerator? = null

    // Screen sharing.
    private var screenCapturer: org.webrtc.ScreenCapturerAndroid? = null
    // Screen-share pipeline, created by startScreenShare and disposed by stopScreenShare.
    private var screenHelper: SurfaceTextureHelper? = null
    private var screenSource: org.webrtc.VideoSource? = null
    private var screenTrack: org.webrtc.VideoTrack? = null
    // True while the screen track replaces the camera on the peers' video senders.
    val sharingScreen = MutableStateFlow(false)

    // The audio mode from before the call took over, or null while routing is off. It also marks
    // that routeAudio(true) has already run.
    private var previousAudioMode: Int? = null
    private var previousSpeaker = false
    // Focus changes don't interrupt the call.
    private val focusListener = android.media.AudioManager.OnAudioFocusChangeListener { }
    // The job that sets up media for the current call. finish cancels it so a pending credential
    // fetch stops.
    private var preparing: Job? = null
    private var watchdog: Job? = null
    // Samples gathered by watchQuality and summarized by qualitySummary. RTT is in seconds and
    // loss is a fraction from 0 to 1.
    private var qSamples = 0
    private var qRttSum = 0.0
    private var qMaxRtt = 0.0
    private var qMaxLoss = 0.0
    private var qVideo: String? = null

    // Logs each distinct phase change once.
    init {
        scope.launch {
            var last = Phase.Idle
            var lastCallId: String? = null
            // State changes for many reasons, but a log line is written only when the phase or
            // call id changes. A mic toggle, for example, logs nothing.
            state.collect { s ->
                if (s.phase == last && s.callId == lastCallId) return@collect
                last = s.phase
                lastCallId = s.callId
                LogBus.log("CALL", "phase ${s.phase}${s.result?.let { " ($it)" } ?: ""}")
            }
        }
    }

    // True only for a live call with exactly this id. A null id never matches, so callbacks from
    // before any call or from an ended call see false.
    private fun current(callId: String?) =
        callId != null && _state.value.callId == callId &&
            _state.value.phase !in setOf(Phase.Idle, Phase.Ended)

    // Also requires the peer's entry to be this exact connection object, so callbacks from a
    // dropped or replaced connection are ignored.
    private fun currentPeer(callId: String?, peerId: String, pc: PeerConnection) =
        current(callId) && pcs[peerId] === pc

    // Starts an outgoing call. Outgoing is published synchronously so the UI can show it, and
    // media setup plus call.start run in the background. A request made while another call is live
    // is ignored.
    fun startCall(ctx: Context, conversationId: String, video: Boolean) {
        app = ctx.applicationContext
        if (_state.value.phase != Phase.Idle && _state.value.phase != Phase.Ended) return
        val conv = ChatHub.conversation(conversationId)
        val me = ChatHub.myId()
        // A fresh id per call. Every later frame and callback is matched against it.
        val callId = UUID.randomUUID().toString()
        // The speaker starts on for video calls. prepareMedia then decides again, based on whether
        // a headset is present.
        _state.value = State(
            phase = Phase.Outgoing,
            callId = callId,
            conversationId = conversationId,
            video = video,
            title = (conv?.label(me)).orEmpty(),
            avatarUrl = conv?.avatarUrl ?: conv?.others(me)?.firstOrNull()?.person?.avatarUrl,
            cameraOn = video,
            speaker = video,
        )
        onActive?.invoke(app, _state.value)
        preparing = scope.launch {
            try {
                // prepareMedia returns false when the call ended meanwhile, and then no frame is
                // sent.
                if (!prepareMedia(video, callId)) return@launch
                // The ringback plays until the first peer connects or the call finishes.
                startRingback()
                ChatHub.signal(
                    JSONObject()
                        .put("t", "call.start")
                        .put("callId", callId)
                        .put("conversationId", conversationId)
                        .put("kind", if (video) "video" else "voice"),
                )
                // Sampling starts only after setup succeeded, so a failed call never logs a
                // quality summary.
                watchQuality()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other setup error, such as no ICE servers or no audio focus, ends the call
                // as failed.
                finish("failed")
            }
        }
    }

    // Accepts the ringing call once the microphone permission, and the camera permission for
    // video, are granted. Otherwise it hands off to askPermissions and stays Incoming, so the host
    // can call accept again after the grant.
    fun accept(ctx: Context) {
        app = ctx.applicationContext
        val s = _state.value
        if (s.phase != Phase.Incoming) return
        val isGranted = { c: Context, p: String ->
            ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED
        }
        if (!isGranted(ctx, Manifest.permission.RECORD_AUDIO) ||
            (s.video && !isGranted(ctx, Manifest.permission.CAMERA))) {
            // Ask for the missing permissions; without a way to ask, decline.
            askPermissions?.invoke(s.video) ?: decline()
            return
        }
        // Camera and speaker follow the call kind, which answerAsVoice may have switched to voice.
        _state.value = s.copy(phase = Phase.Connecting, cameraOn = s.video, speaker = s.video)
        onActive?.invoke(app, _state.value)
        preparing = scope.launch {
            try {
                // Local tracks exist before call.accept goes out, so every connection created
                // after it already carries them.
                if (!prepareMedia(s.video, s.callId ?: return@launch)) return@launch
                ChatHub.signal(JSONObject().put("t", "call.accept").put("callId", s.callId))
                watchQuality()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                finish("failed")
            }
        }
    }

    /** Answers an incoming video call as voice only. */
    fun answerAsVoice() {
        // Only clears the video flag. accept reads it afterwards to skip the camera permission and
        // camera capture.
        val s = _state.value
        if (s.phase != Phase.Incoming) return
        _state.value = s.copy(video = false)
    }

    // Only an Incoming call can be declined. The result is recorded as declined.
    fun decline() {
        val s = _state.value
        if (s.phase != Phase.Incoming) return
        ChatHub.signal(JSONObject().put("t", "call.decline").put("callId", s.callId))
        finish("declined")
    }

    // Ends the named call as failed, sending the frame that fits the phase: cancel while ringing
    // out, decline while ringing in, and end otherwise. A stale or null id does nothing.
    fun fail(callId: String?) {
        if (!current(callId)) return
        val phase = _state.value.phase
        ChatHub.signal(
            JSONObject()
                .put(
                    "t",
                    when (phase) {
                        Phase.Outgoing -> "call.cancel"
                        Phase.Incoming -> "call.decline"
                        else -> "call.end"
                    },
                )
                .put("callId", callId),
        )
        finish("failed")
    }

    // Ends the call from the user side, and an Incoming call is routed to decline. The result is
    // completed once startedAt exists, which happens only after the call reached Active, and
    // missed otherwise.
    fun hangUp() {
        val s = _state.value
        when (s.phase) {
            Phase.Outgoing ->
                ChatHub.signal(JSONObject().put("t", "call.cancel").put("callId", s.callId))
            Phase.Incoming -> { decline(); return }
            Phase.Idle, Phase.Ended -> return
            else -> ChatHub.signal(JSONObject().put("t", "call.end").put("callId", s.callId))
        }
        finish(if (s.startedAt != null) "completed" else "missed")
    }

    // The audio track is disabled rather than removed, so no renegotiation is needed. announce
    // then tells the peers.
    fun toggleMic() {
        if (!current(_state.value.callId)) return
        val on = !_state.value.micOn
        audioTrack?.setEnabled(on)
        _state.value = _state.value.copy(micOn = on)
        announce()
    }

    // Turning the camera on without permission only asks for it, and the host is expected to call
    // again after the grant. An Incoming call cannot toggle the camera.
    fun toggleCamera() {
        val callId = _state.value.callId
        if (!current(callId) || _state.value.phase == Phase.Incoming) return
        val on = !_state.value.cameraOn
        if (on && ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askCameraPermission?.invoke()   // ask now, turn on after they allow
            return
        }
        // Camera start and renegotiation run on the scope, and the captured call id is checked
        // again before the state is written.
        scope.launch {
            if (on && capturer == null) {
                // A voice call turning video on: open the camera and send it to everyone.
                startCamera()
                attachVideoToPeers()
            } else {
                // An existing camera is stopped and restarted rather than disposed, so the same
                // track stays on every sender. For example, a one-to-one call on Wi-Fi restarts
                // capture at 1920x1080 and 30 fps.
                capturer?.runCatching { if (on) startCapture(captureWidth(), captureHeight(), 30) else stopCapture() }
            }
            // The track is disabled as well as the capture stopped, so peers stop receiving frames
            // even if stopCapture failed.
            localTrack.value?.setEnabled(on)
            if (!current(callId)) return@launch   // the call ended mid-switch
            _state.value = _state.value.copy(cameraOn = on)
            announce()
        }
    }

    /** Replaces the outgoing video with the screen on every peer. */
    fun startScreenShare(data: android.content.Intent) {
        // Needs an Active call, no share already running and an existing factory. data is the
        // screen-capture permission result that ScreenCapturerAndroid requires.
        if (_state.value.phase != Phase.Active) return
        if (sharingScreen.value) return
        val pcf = factory ?: return
        // Set before anything is created, so the stopScreenShare in the catch below does not
        // return early and can clean up a partial setup.
        sharingScreen.value = true
        try {
            screenHelper = SurfaceTextureHelper.create("screen", egl.eglBaseContext)
            screenSource = pcf.createVideoSource(true)
            // Captured so the projection callback acts only while this same call is live.
            val callId = _state.value.callId
            val screenCap = org.webrtc.ScreenCapturerAndroid(
                data,
                object : android.media.projection.MediaProjection.Callback() {
                    // The projection ended outside the app: stop sharing.
                    override fun onStop() { if (current(callId)) stopScreenShare() }
                },
            )
            screenCap.initialize(screenHelper, app, screenSource!!.capturerObserver)
            // Screen capture runs at 1920x1080 and 15 fps, whatever the camera settings are.
            screenCap.startCapture(1920, 1080, 15)
            screenCapturer = screenCap
            screenTrack = pcf.createVideoTrack("screen", screenSource)
            screenTrack?.setEnabled(true)
            // Swap every peer's camera sender over to the screen.
            for ((id, pc) in pcs) {
                // Swapping the track on an existing video sender needs no renegotiation. With
                // false, the sender does not take ownership, so stopScreenShare still disposes the
                // track itself.
                val sender = pc.senders.find { it.track()?.kind() == "video" }
                if (sender != null) sender.setTrack(screenTrack, false)
                else {
                    // A peer without a video sender, as in a voice call, gets a new sender and a
                    // fresh offer.
                    pc.addTrack(screenTrack, listOf("1ife"))
                    offerTo(id, renegotiate = true)
                }
            }
            sharingScreen.value = true
            // Peers learn that video is on because of the screen, with the mic state unchanged.
            ChatHub.signal(
                JSONObject()
                    .put("t", "call.update")
                    .put("callId", _state.value.callId)
                    .put("video", true)
                    .put("muted", !_state.value.micOn)
                    .put("screen", true),
            )
        } catch (e: Exception) {
            // Tears down whatever was created, then rethrows to the caller.
            stopScreenShare()
            throw e
        }
    }

    // Returns at once when no share is running, which lets finish call it every time.
    fun stopScreenShare() {
        if (!sharingScreen.value) return
        sharingScreen.value = false
        try { screenCapturer?.stopCapture() } catch (_: Throwable) {}
        screenCapturer?.dispose(); screenCapturer = null
        screenHelper?.dispose(); screenHelper = null
        // Back to the camera, by name, on every peer.
        val camera = localTrack.value
        for ((_, pc) in pcs) {
            // Senders are found by the track id screen given at creation. Each one gets the camera
            // track back, or null in a voice call, which stops video on that sender.
            pc.senders.find { it.track()?.id() == "screen" }?.setTrack(camera, false)
        }
        // The screen track and source are disposed only after no sender holds the track.
        screenTrack?.dispose(); screenTrack = null
        screenSource?.dispose(); screenSource = null
        sharingScreen.value = false
        // Peers get the camera state again, which no longer includes the screen flag.
        announce()
    }

    // The flag flips even when there is no capturer. The null handler ignores the result of the
    // switch.
    fun flipCamera() {
        capturer?.switchCamera(null)
        _state.value = _state.value.copy(frontCamera = !_state.value.frontCamera)
    }

    fun toggleSpeaker() {
        setSpeaker(!_state.value.speaker)
    }

    // ─── Signaling ───

    fun handle(ctx: Context, f: JSONObject) {
        app = ctx.applicationContext
        scope.launch { handleFrame(f) }
    }

    /** Tells every peer our camera and mic state. */
    private fun announce() {
        val s = _state.value
        ChatHub.signal(
            JSONObject()
                .put("t", "call.update")
                .put("callId", s.callId)
                .put("video", s.cameraOn)
                .put("muted", !s.micOn),
        )
    }

    // Runs on the main dispatcher, so frames are handled in arrival order.
    private suspend fun handleFrame(f: JSONObject) {
        // s is read once before dispatch, and state writes in the branches copy from this snapshot
        // of the state before the frame.
        val s = _state.value
        val callId = f.optString("callId")
        when (f.optString("t")) {
            "call.incoming" -> {
                // An incoming call is ignored while another call is live, and no call.ringing is
                // sent for it.
                if (s.phase != Phase.Idle && s.phase != Phase.Ended) return
                val caller = f.optJSONObject("from")
                val conversationId = f.optString("conversationId")
                val conv = ChatHub.conversation(conversationId)
                val video = f.optString("kind") == "video"
                // A group call is titled with the conversation label and falls back to the
                // caller's name. The avatar drops blank values and the literal text null.
                _state.value = State(
                    phase = Phase.Incoming,
                    callId = callId,
                    conversationId = conversationId,
                    video = video,
                    title = if (f.optBoolean("group")) conv?.label(ChatHub.myId()) ?: caller?.optString("name").orEmpty()
                        else caller?.optString("name").orEmpty(),
                    avatarUrl = caller?.optString("avatarUrl")?.takeIf { it.isNotBlank() && it != "null" },
                    cameraOn = video,
                )
                // The caller is told that this device is ringing before the host shows anything.
                ChatHub.signal(JSONObject().put("t", "call.ringing").put("callId", callId))
                onRing?.invoke(app, _state.value)
            }

            "call.accepted" -> {
                // The frame names whoever joined, which may be this user or another participant.
                if (!current(callId)) return
                val who = f.optString("userId")
                val me = ChatHub.myId()
                if (who == me && s.phase == Phase.Incoming) {
                    // Another of my devices answered.
                    finish("elsewhere"); return
                }
                // The first accept moves an outgoing call to Connecting, and Active comes only
                // from ICE.
                if (s.phase == Phase.Outgoing) {
                    _state.value = s.copy(phase = Phase.Connecting)
                }
                if (who == me) {
                    // We joined: dial everyone already here.
                    val joined = f.optJSONArray("joined")
                    // For example, joined = [me, A, B] with no connections yet sends offers to A
                    // and B. Ids already in pcs are skipped, so no second connection opens.
                    for (i in 0 until (joined?.length() ?: 0)) {
                        val uid = joined!!.optString(i)
                        if (uid != me && uid !in pcs) offerTo(uid)
                    }
                }
                // addPeer ignores our own id, so only a remote joiner is added to the roster.
                addPeer(who)
            }

            "call.declined" -> {}

            "call.left" -> { if (current(callId)) dropPeer(f.optString("userId")) }
            "call.ended" -> {
                // The remote end's result is taken over, and a missing result counts as completed.
                if (!current(callId)) return
                val result = f.optString("result", "completed")
                // durationSec is used only when it is present. finish also ignores zero or
                // negative values and falls back to startedAt.
                val duration = if (f.has("durationSec")) f.optInt("durationSec") else null
                finish(result, duration)
            }

            "call.update" -> {
                // Only peers already on the roster are updated. A missing video field defaults to
                // true and a missing muted field to false.
                if (!current(callId)) return
                val uid = f.optString("from")
                val peer = s.peers[uid] ?: return
                val updated = peer.copy(video = f.optBoolean("video", true), muted = f.optBoolean("muted"))
                _state.value = s.copy(peers = s.peers + (uid to updated))
            }

            // ─── WebRTC ───
            "call.offer" -> {
                // Builds the connection if needed and answers it. Offers for any other call id are
                // ignored.
                if (!current(callId)) return
                answer(f.optString("from"), sdpOf(f))
            }
            "call.answer" -> {
                if (!current(callId)) return
                val uid = f.optString("from")
                // An answer for a peer that has no connection is dropped.
                pcs[uid]?.let { pc ->
                    setRemote(pc, uid, SessionDescription(SessionDescription.Type.ANSWER, sdpOf(f)))
                }
            }
            "call.ice" -> {
                if (!current(callId)) return
                val cand = f.optJSONObject("candidate") ?: return
                val uid = f.optString("from")
                // A missing sdpMLineIndex becomes 0 through optInt.
                val ice = IceCandidate(cand.optString("sdpMid"), cand.optInt("sdpMLineIndex"), cand.optString("candidate"))
                // The type is counted even when the candidate is queued, so the log shows
                // everything that was received.
                bump(remoteTypes, uid, typeOf(ice.sdp))
                val pc = pcs[uid]
                // Candidates are applied only after the remote description is set. Until then they
                // wait in pendingIce, even when the connection already exists.
                if (pc != null && uid in remoteReady) addCandidate(pc, ice)
                else pendingIce.getOrPut(uid) { mutableListOf() }.add(ice)
            }
        }
    }

    // ─── Internals ───

    private fun addPeer(userId: String) {
        // Adds or replaces the roster entry, taking the name and avatar from the conversation's
        // members, and an unknown member gets an empty name. Adding the peer again resets video
        // and muted to their defaults.
        if (userId == ChatHub.myId()) return
        val conv = ChatHub.conversation(_state.value.conversationId ?: "")
        val person = conv?.members?.firstOrNull { it.person.id == userId }?.person
        val s = _state.value
        val peer = Peer(userId, person?.name ?: "", person?.avatarUrl, video = s.video)
        _state.value = s.copy(peers = s.peers + (userId to peer))
    }

    // Removes every per-peer entry, so a later rejoin starts from a fresh connection and clean
    // queues.
    private fun dropPeer(peerId: String) {
        pcs.remove(peerId)?.dispose()
        remoteReady.remove(peerId)
        offered.remove(peerId)
        restarts.remove(peerId)
        pendingIce.remove(peerId)
        remoteTracks.value = remoteTracks.value - peerId
        _state.value = _state.value.copy(peers = _state.value.peers - peerId)
    }

    // The single teardown path. It does nothing once Idle or Ended, so the first trigger wins and
    // later ones return.
    private fun finish(result: String, durationSec: Int? = null) {
        if (_state.value.phase in setOf(Phase.Idle, Phase.Ended)) return
        // Cancelling setup first keeps prepareMedia from creating resources after the teardown.
        preparing?.cancel(); preparing = null
        watchdog?.cancel(); watchdog = null
        stopRingback()
        qualitySummary()?.let { LogBus.log("CALL", "$it · $result") }
        // The share is stopped while pcs still hold their senders, so the camera track is put back
        // before the connections are disposed.
        stopScreenShare()
        // For example, a startedAt 95 000 ms before now gives 95. A reported durationSec above 0
        // takes precedence over it.
        val elapsed = _state.value.startedAt?.let { ((System.currentTimeMillis() - it) / 1000).toInt() }
        val ended = _state.value.copy(
            phase = Phase.Ended,
            result = result,
            durationSec = durationSec?.takeIf { it > 0 } ?: elapsed,
        )
        // Published before disposal, so from here on every current check made by a callback sees
        // the call as over.
        _state.value = ended
        // Each dispose is wrapped on its own, so one failure does not stop the rest.
        for (pc in pcs.values) runCatching { pc.dispose() }
        pcs.clear()
        pendingIce.clear()
        remoteReady.clear()
        offered.clear()
        restarts.clear()
        localTypes.clear()
        remoteTypes.clear()
        remoteTracks.value = emptyMap()
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        localTrack.value?.dispose()
        localTrack.value = null
        videoSource?.dispose(); videoSource = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        // Audio routing and the host hook need a context, and without one both are skipped.
        if (::app.isInitialized) {
            routeAudio(false)
            onEnded?.invoke(app, ended)
        }
        scope.launch {
            // Leave the ended state up briefly, then go idle unless a new call began.
            delay(1_500)
            // This is an identity check: any new State, including a new call, is a different
            // object and is left alone.
            if (_state.value === ended) _state.value = State()
        }
    }

    // For example, three samples with RTT 0.05, 0.07 and 0.09 s give avg 70 ms and max 90 ms, and
    // 6s sampled, because samples are 2 s apart. It returns null when nothing was sampled.
    private fun qualitySummary(): String? {
        if (qSamples == 0) return null
        val head = String.format(
            "quality · rtt avg %.0f ms max %.0f ms · loss max %.1f%%",
            qRttSum / qSamples * 1000,
            qMaxRtt * 1000,
            qMaxLoss * 100,
        )
        return head + (qVideo?.let { " · video $it" } ?: "") + " · ${qSamples * 2}s sampled"
    }

    /** Samples round-trip time, loss and sent video size every 2 s while the call lasts. */
    private fun watchQuality() {
        // Resets the counters for the new call. The loop ends by itself once this id no longer
        // belongs to a live call.
        val callId = _state.value.callId
        qSamples = 0
        qRttSum = 0.0
        qMaxRtt = 0.0
        qMaxLoss = 0.0
        qVideo = null
        scope.launch {
            while (current(callId)) {
                delay(2_000)
                // Stats come only from the first connection, so in a group call the other peers
                // are not sampled.
                val pc = pcs.values.firstOrNull() ?: continue
                // Wraps the callback API so the loop can wait for the report.
                val stats = suspendCoroutine<RTCStatsReport> { c -> pc.getStats { c.resume(it) } }
                    .statsMap.values
                // A round without a nominated pair or an RTT value is skipped entirely and does
                // not count as a sample.
                val rtt = stats.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
                    ?.members?.get("currentRoundTripTime") as? Double ?: continue
                // Takes the worst fraction lost that the remote side reports across streams, and
                // none counts as 0.
                val loss = stats.filter { it.type == "remote-inbound-rtp" }
                    .mapNotNull { it.members["fractionLost"] as? Double }
                    .maxOrNull() ?: 0.0
                qSamples++
                qRttSum += rtt
                qMaxRtt = maxOf(qMaxRtt, rtt)
                qMaxLoss = maxOf(qMaxLoss, loss)
                // Keeps the most recent sent video size, for example 1280x720.
                stats.firstOrNull { it.type == "outbound-rtp" && it.members["kind"] == "video" }?.let {
                    val w = it.members["frameWidth"]
                    val h = it.members["frameHeight"]
                    if (w != null && h != null) qVideo = "${w}x$h"
                }
            }
        }
    }

    // Builds the factory once, resolves the ICE servers, then creates the mic track, routes audio
    // and starts the camera for video. It returns false, having created no media, if the call
    // ended while waiting. It throws when there are no servers or no audio focus.
    private suspend fun prepareMedia(video: Boolean, callId: String?): Boolean {
        if (factory == null) {
            // Runs only while no factory exists, and the factory is kept afterwards, so
            // initialization happens once.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
            )
            val adm = org.webrtc.audio.JavaAudioDeviceModule.builder(app)
                // Hardware echo cancellation and noise suppression from Android 10.
                .setUseHardwareAcousticEchoCanceler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                .setUseHardwareNoiseSuppressor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                .setUseStereoInput(false).setUseStereoOutput(false)
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(org.webrtc.DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(org.webrtc.DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            adm.release()
        }
        // Fetch TURN credentials, retrying once after a short pause; if that
        // fails, reuse the ones this same user received while they're valid.
        var ttl = 0L
        // The whole fetch is wrapped, so any failure falls through to the cached servers below.
        val fetched = runCatching {
            val result = try {
                ChatApi.iceConfig(app)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // One retry after 800 ms. A second failure propagates into runCatching.
                delay(800)
                ChatApi.iceConfig(app)
            }
            val ice = result.first
            // This non-local return leaves prepareMedia at once if the call ended during the
            // fetch.
            if (!current(callId)) return false
            ttl = result.second
            (0 until ice.length()).map { i ->
                val o = ice.getJSONObject(i)
                // urls may be an array or a single string, and both become a list.
                val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: listOf(o.optString("urls"))
                org.webrtc.PeerConnection.IceServer.builder(urls).apply {
                    // Username and credential are set only when they are non-blank.
                    o.optString("username").takeIf { it.isNotBlank() }?.let { setUsername(it) }
                    o.optString("credential").takeIf { it.isNotBlank() }?.let { setPassword(it) }
                }.createIceServer()
            }
        }
        // An empty list is not cached, so it cannot replace earlier usable credentials.
        fetched.onSuccess {
            if (it.isNotEmpty()) {
                lastIce = it
                lastIceOwner = ChatHub.myId()
                // For example, a ttl of 3600 s keeps the cache valid for an hour of
                // elapsedRealtime, a clock that keeps counting during deep sleep.
                lastIceUntil = android.os.SystemClock.elapsedRealtime() + ttl * 1000
            }
        }
        // Cached servers are reused only for the same user and before expiry. Cancellation is
        // rethrown rather than treated as a failed fetch.
        iceServers = fetched.getOrElse {
            if (it is CancellationException) throw it
            LogBus.log("CALL", "ice: ${it.message}")
            if (lastIceOwner == ChatHub.myId() &&
                android.os.SystemClock.elapsedRealtime() < lastIceUntil
            ) lastIce else emptyList()
        }
        if (!current(callId)) return false   // cancelled while fetching: touch no resource
        // With no servers this throws, and startCall or accept catch it and finish the call as
        // failed.
        if (iceServers.isEmpty()) error("No ICE servers available")
        val audioConstraints = MediaConstraints().apply {
            listOf("googEchoCancellation", "googAutoGainControl", "googNoiseSuppression", "googHighpassFilter")
                .forEach { mandatory.add(MediaConstraints.KeyValuePair(it, "true")) }
        }
        // The mic track is created before any connection, so peerConnection adds it to every peer.
        audioSource = factory!!.createAudioSource(audioConstraints)
        audioTrack = factory!!.createAudioTrack("mic", audioSource).apply { setEnabled(true) }
        routeAudio(true)
        // The speaker is used only for video without a headset. A video call with wired
        // headphones, for example, starts on the headphones.
        setSpeaker(video && !hasHeadset())
        // A voice call opens no camera here. toggleCamera can start one later.
        if (video) startCamera()
        return true
    }

    // Switches the device into call audio and back. true saves the prior mode once, takes focus
    // and watches for device changes. false restores all of it and does nothing if routing was
    // never turned on.
    private fun routeAudio(on: Boolean) {
        val am = app.getSystemService(android.media.AudioManager::class.java)!!
        if (on) {
            // Saved only the first time, so a repeated call cannot record our own communication
            // mode as the one to restore.
            if (previousAudioMode == null) {
                previousAudioMode = am.mode
                previousSpeaker = am.isSpeakerphoneOn
            }
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).setOnAudioFocusChangeListener(focusListener).build()
                audioFocus = request
                am.requestAudioFocus(request)
            } else @Suppress("DEPRECATION") am.requestAudioFocus(
                focusListener,
                android.media.AudioManager.STREAM_VOICE_CALL,
                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            )
            // Failing to get focus throws, which aborts prepareMedia and ends the call as failed.
            check(granted != android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED) { "Call audio is unavailable" }
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            // Prefer a connected headset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                headset(communicationDevices(am))?.let {
                    @Suppress("TooGenericExceptionCaught")
                    try { am.setCommunicationDevice(it) } catch (_: Throwable) {}
                }
            }
            val callId = _state.value.callId
            // A newly added headset moves audio off the speaker, and a removed device brings back the
            // default for the call kind. Both check that the call is still live.
            val callback = object : android.media.AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>) {
                    if (current(callId) && headset(addedDevices.toList()) != null) setSpeaker(false)
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>) {
                    if (current(callId)) setSpeaker(_state.value.video)
                }
            }
            // Callbacks run on the main looper, the same thread as the other state changes.
            am.registerAudioDeviceCallback(callback, android.os.Handler(android.os.Looper.getMainLooper()))
            audioDevices = callback
        } else {
            // Nothing to undo when routing was never set up.
            if (previousAudioMode == null) return
            audioDevices?.let(am::unregisterAudioDeviceCallback); audioDevices = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioFocus?.let(am::abandonAudioFocusRequest)
            else @Suppress("DEPRECATION") am.abandonAudioFocus(focusListener)
            audioFocus = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("TooGenericExceptionCaught")
                try { am.stopBluetoothSco(); am.isBluetoothScoOn = false } catch (_: Throwable) {}
            }
            @Suppress("TooGenericExceptionCaught")
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                else am.isSpeakerphoneOn = previousSpeaker
            } catch (_: Throwable) {}
            // The saved mode is restored and then cleared, which marks routing as off.
            am.mode = previousAudioMode ?: android.media.AudioManager.MODE_NORMAL
            previousAudioMode = null
        }
    }

    // From Android 12 this is the platform's list of usable call devices, and before that all
    // output devices. Any error gives an empty list.
    private fun communicationDevices(am: android.media.AudioManager): List<android.media.AudioDeviceInfo> =
        @Suppress("TooGenericExceptionCaught")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.availableCommunicationDevices
            else am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS).toList()
        } catch (_: Throwable) {
            emptyList()
        }

    // Returns the first device in list order whose type is a headset.
    private fun headset(devices: List<android.media.AudioDeviceInfo>) =
        devices.firstOrNull {
            it.type in setOf(
                android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                android.media.AudioDeviceInfo.TYPE_BLE_HEADSET,
                android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET,
                android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                android.media.AudioDeviceInfo.TYPE_USB_HEADSET,
            )
        }

    private fun hasHeadset() =
        headset(communicationDevices(app.getSystemService(android.media.AudioManager::class.java)!!)) != null

    // Ethernet counts like Wi-Fi. With no active network or no capabilities, the result is false.
    private fun onWifi(): Boolean {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    // More than two participants counting ourselves, that is, at least two remote peers on the
    // roster.
    private fun group() = _state.value.peers.size + 1 > 2

    /** Group calls capture small; Wi-Fi and Ethernet get full HD. */
    private fun captureWidth() = if (group()) 640 else if (onWifi()) 1920 else 1280
    // Paired with captureWidth: 640x360 in groups, 1920x1080 on Wi-Fi or Ethernet, and 1280x720
    // otherwise, judged by the roster and network at the moment of the call.
    private fun captureHeight() = if (group()) 360 else if (onWifi()) 1080 else 720

    /** Caps video bitrate: low per peer in groups, higher for 1080p capture. */
    private fun capBitrate(pc: PeerConnection) {
        // For example, a one-to-one call on Wi-Fi captures 1080 lines and gets 4 500 000 bps, on
        // mobile data it gets 2 500 000, and any group gets 900 000.
        val bps = if (group()) 900_000 else if (captureHeight() >= 1080) 4_500_000 else 2_500_000
        for (sender in pc.senders.filter { it.track()?.kind() == "video" }) {
            val p = sender.parameters
            // BALANCED lets the encoder lower both frame rate and resolution when bandwidth is
            // short.
            p.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            for (enc in p.encodings) {
                enc.maxBitrateBps = bps; enc.maxFramerate = 30
            }
            // The parameters are read, edited and written back as one object.
            sender.setParameters(p)
        }
    }

    // Prefers a front camera, otherwise the first camera. With no camera it returns early and the
    // call stays voice-only. If capture fails to start, the track is still created but carries no
    // frames.
    private fun startCamera() {
        val enumerator = Camera2Enumerator(app)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        capturer = enumerator.createCapturer(name, null)
        surfaceHelper = SurfaceTextureHelper.create("capture", egl.eglBaseContext)
        videoSource = factory!!.createVideoSource(false)
        capturer!!.initialize(surfaceHelper, app, videoSource!!.capturerObserver)
        runCatching { capturer!!.startCapture(captureWidth(), captureHeight(), 30) }
        localTrack.value = factory!!.createVideoTrack("cam", videoSource).apply { setEnabled(true) }
    }

    /** Sends the local camera to every peer that has no video sender yet. */
    private fun attachVideoToPeers() {
        val track = localTrack.value ?: return
        for ((peerId, pc) in pcs) {
            // Peers that already send video, including a screen track, are skipped.
            if (pc.senders.any { it.track()?.kind() == "video" }) continue
            pc.addTrack(track, listOf("1ife"))
            capBitrate(pc)
            // A new sender changes the media sections, so each affected peer gets a fresh offer.
            offerTo(peerId, renegotiate = true)
        }
    }

    private fun startRingback() {
        if (ringback != null) return
        // Plays a supervisory ringtone on the call stream at volume 60 out of 100. If the
        // generator cannot be created, there is simply no tone.
        ringback = runCatching { android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 60) }
            .getOrNull()?.apply { startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE) }
    }

    private fun stopRingback() {
        ringback?.let {
            runCatching {
                it.stopTone()
                it.release()
            }
        }
        // Cleared even if stopping failed, so a later startRingback can create a new generator.
        ringback = null
    }

    // From Android 12 it picks a device: the speaker when on, otherwise a headset if present, else
    // the earpiece. Earlier versions toggle speakerphone and start Bluetooth SCO when leaving the
    // speaker with a Bluetooth headset connected. The flag is stored even when no device matched.
    private fun setSpeaker(on: Boolean) {
        val am = app.getSystemService(android.media.AudioManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = communicationDevices(am)
            // For example, on=false with a Bluetooth headset selects the headset, on=false without
            // one falls back to the earpiece, and on=true always looks for the built-in speaker.
            val target = headset(devices).takeUnless { on }
                ?: devices.firstOrNull {
                    it.type == if (on) android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    else android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
            target?.let { device ->
                runCatching { am.setCommunicationDevice(device) }
                    .onFailure { LogBus.log("CALL", "audio route: ${it.message}") }
            }
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
            val bluetooth = headset(communicationDevices(am))
                ?.takeIf { it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            @Suppress("DEPRECATION") if (!on && bluetooth != null) {
                @Suppress("TooGenericExceptionCaught")
                try { am.startBluetoothSco(); am.isBluetoothScoOn = true } catch (_: Throwable) {}
            } else {
                @Suppress("TooGenericExceptionCaught")
                try { am.stopBluetoothSco(); am.isBluetoothScoOn = false } catch (_: Throwable) {}
            }
        }
        _state.value = _state.value.copy(speaker = on)
    }

    /** SDP callbacks with failures logged. */
    private open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        /**
         * Failures are only logged. The call carries on and may later fail on ICE or time out.
         */
        override fun onCreateFailure(error: String?) { LogBus.log("CALL", "sdp: $error") }
        override fun onSetFailure(error: String?) { LogBus.log("CALL", "sdp: $error") }
    }

    /** Returns the peer's connection, creating it with our tracks if needed. */
    private fun peerConnection(peerId: String): PeerConnection {
        // An existing connection is returned unchanged, so tracks, codecs and bitrate are set only
        // at creation.
        pcs[peerId]?.let { return it }
        // Unified plan with one bundled transport and continual gathering, so new network paths
        // keep producing candidates during the call.
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        val callId = _state.value.callId
        // lateinit lets the observer, built before the connection exists, refer to it, and the
        // callbacks compare it against pcs.
        lateinit var pc: PeerConnection
        pc = factory!!.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Observer callbacks arrive on WebRTC threads, so they move onto the main scope
                // before touching the shared maps.
                scope.launch {
                    if (!currentPeer(callId, peerId, pc)) return@launch
                    bump(localTypes, peerId, typeOf(candidate.sdp))
                    ChatHub.signal(
                        JSONObject()
                            .put("t", "call.ice")
                            .put("callId", callId)
                            .put("to", peerId)
                            .put(
                                "candidate",
                                JSONObject()
                                    .put("sdpMid", candidate.sdpMid)
                                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                                    .put("candidate", candidate.sdp),
                            ),
                    )
                }
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                scope.launch {
                    if (!currentPeer(callId, peerId, pc)) return@launch
                    when (newState) {
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            logRoute(peerId, pc)
                            val s = _state.value
                            // Only the first connected peer activates the call, and an existing
                            // startedAt is kept.
                            if (s.phase == Phase.Connecting) {
                                stopRingback()
                                _state.value = s.copy(
                                    phase = Phase.Active,
                                    startedAt = s.startedAt ?: System.currentTimeMillis(),
                                )
                            }
                        }
                        PeerConnection.IceConnectionState.FAILED -> {
                            // For example, a second failure on the same peer logs restart 2.
                            val n = (restarts[peerId] ?: 0) + 1
                            restarts[peerId] = n
                            LogBus.log("CALL", "ice failed, restart $n · ${iceSummary(peerId)}")
                            // Only the side that offered restarts, so the two ends don't collide.
                            if (peerId in offered) {
                                // Reapplies the current server list before sending the restart
                                // offer.
                                cfg.iceServers = iceServers
                                pc.setConfiguration(cfg)
                                offerTo(peerId, renegotiate = true, restart = true)
                            }
                        }
                        else -> {}
                    }
                }
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Only video tracks are collected. Audio tracks are not tracked here.
                val track = transceiver.receiver.track() as? VideoTrack ?: return
                scope.launch {
                    if (currentPeer(callId, peerId, pc)) remoteTracks.value = remoteTracks.value + (peerId to track)
                }
            }

            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        })!!
        // Local tracks share one stream id, so the far end can group them.
        audioTrack?.let { pc.addTrack(it, listOf("1ife")) }
        localTrack.value?.let { pc.addTrack(it, listOf("1ife")) }
        // Without a local camera, a receive-only video transceiver still lets the peer's video
        // arrive.
        if (localTrack.value == null) {
            // Receive video even without a local camera.
            pc.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            )
        }
        // Codec order and bitrate caps are applied before the connection is stored and any offer
        // is made.
        preferCodecs(pc)
        capBitrate(pc)
        pcs[peerId] = pc
        // Starts a one-shot check of this connection after a delay.
        scope.launch { watchPeer(peerId, pc) }
        return pc
    }

    /** Logs a peer that still has no working route a while after it was created. */
    private suspend fun watchPeer(peerId: String, pc: PeerConnection) {
        // Runs 20 s after creation. A connection that was dropped or replaced by then is skipped.
        delay(20_000)
        if (pcs[peerId] !== pc) return
        val ice = pc.iceConnectionState()
        if (ice != PeerConnection.IceConnectionState.CONNECTED &&
            ice != PeerConnection.IceConnectionState.COMPLETED
        ) {
            LogBus.log("CALL", "not connected after 20s · ${iceSummary(peerId)}")
        }
    }

    /** Creates an offer to the peer, optionally restarting ICE. */
    private fun offerTo(peerId: String, renegotiate: Boolean = false, restart: Boolean = false) {
        // Creates the connection if needed. The first offer to a peer also adds them to the
        // roster, and renegotiations do not.
        val pc = peerConnection(peerId)
        val callId = _state.value.callId
        if (!renegotiate) addPeer(peerId)
        // Recorded before the offer is sent, so an ICE failure before the answer arrives still
        // lets this side restart.
        offered.add(peerId)
        val observer = object : SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                scope.launch {
                    if (currentPeer(callId, peerId, pc)) publishLocal(pc, callId, peerId, "call.offer", desc)
                }
            }
        }
        val constraints = MediaConstraints()
        // With IceRestart, the new offer carries fresh ICE credentials.
        if (restart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        pc.createOffer(observer, constraints)
    }

    // Applies the remote offer, and only after that succeeds creates and publishes the answer.
    private fun answer(peerId: String, sdp: String) {
        val pc = peerConnection(peerId)
        val callId = _state.value.callId
        addPeer(peerId)
        setRemote(pc, peerId, SessionDescription(SessionDescription.Type.OFFER, sdp)) {
            pc.createAnswer(object : SdpAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    scope.launch {
                        if (currentPeer(callId, peerId, pc)) publishLocal(pc, callId, peerId, "call.answer", desc)
                    }
                }
            }, MediaConstraints())
        }
    }

    /** Sets our tuned description locally, then sends it to the peer. */
    private fun publishLocal(pc: PeerConnection, callId: String?, peerId: String, kind: String, desc: SessionDescription) {
        // The same tuned SDP is set locally and sent, so both ends see the same Opus parameters.
        val tuned = SessionDescription(desc.type, tuneOpus(desc.description))
        pc.setLocalDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                scope.launch {
                    if (!currentPeer(callId, peerId, pc)) return@launch
                    ChatHub.signal(
                        JSONObject()
                            .put("t", kind)
                            .put("callId", callId)
                            .put("to", peerId)
                            .put("sdp", tuned.description),
                    )
                }
            }
        }, tuned)
    }

    // Marks the peer not ready while the description is applied. On success the peer becomes
    // ready, queued candidates are added and then runs. Candidates arriving in between are queued.
    private fun setRemote(pc: PeerConnection, peerId: String, desc: SessionDescription, then: () -> Unit = {}) {
        val callId = _state.value.callId
        remoteReady.remove(peerId)
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                scope.launch {
                    if (!currentPeer(callId, peerId, pc)) return@launch
                    remoteReady.add(peerId)
                    flushIce(peerId)
                    then()
                }
            }
        }, desc)
    }

    /** Applies candidates that arrived before the remote description. */
    private fun flushIce(peerId: String) {
        // A peer without a connection keeps its queue until dropPeer or finish clears it.
        val pc = pcs[peerId] ?: return
        pendingIce.remove(peerId)?.forEach { addCandidate(pc, it) }
    }

    // sortedBy is stable, so two H264 profiles, for example, keep their original order ahead of
    // VP9, VP8 and everything else.
    private fun preferCodecs(pc: PeerConnection) {
        val factory = factory ?: return
        // Hardware-friendly codecs first.
        val caps = factory
            .getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            ?.codecs ?: return
        val order = caps.sortedBy {
            when (it.name.uppercase()) {
                "H264" -> 0; "VP9" -> 1; "VP8" -> 2; else -> 3
            }
        }
        // A transceiver that rejects the list keeps its default codec order.
        for (t in pc.transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }) {
            @Suppress("TooGenericExceptionCaught")
            try { t.setCodecPreferences(order) } catch (_: Throwable) {}
        }
    }

    // A rejected candidate is only logged. Other candidates can still form a route.
    private fun addCandidate(pc: PeerConnection, candidate: IceCandidate) {
        pc.addIceCandidate(candidate, object : AddIceObserver {
            override fun onAddSuccess() {}
            override fun onAddFailure(error: String?) {
                LogBus.log("CALL", "ice candidate ${candidate.sdpMid} rejected: $error")
            }
        })
    }

    /**
     * Forces our own Opus parameters on every outgoing SDP: mono, ~64 kb/s,
     * in-band FEC and DTX.
     */
    private fun tuneOpus(sdp: String): String {
        // Finds Opus's payload type from its rtpmap line. With an fmtp line for it, unrelated keys
        // are kept and ours are appended, so a=fmtp:111 minptime=10;useinbandfec=1 becomes
        // a=fmtp:111 minptime=10;maxaveragebitrate=64000;useinbandfec=1;usedtx=1;stereo=0. SDP
        // without Opus is returned unchanged.
        return Regex("a=rtpmap:(\\d+) opus/48000").find(sdp)?.let { match ->
            val pt = match.groupValues[1]
            val fmtpRe = Regex("a=fmtp:$pt ([^\\r\\n]*)")
            val want = "maxaveragebitrate=64000;useinbandfec=1;usedtx=1;stereo=0"
            if (fmtpRe.containsMatchIn(sdp)) {
                fmtpRe.replace(sdp) { m ->
                    // Drop the keys we set, then append ours.
                    val kept = m.groupValues[1].split(';').filter {
                        !it.startsWith("maxaveragebitrate") &&
                            !it.startsWith("useinbandfec") && !it.startsWith("usedtx") &&
                            !it.startsWith("stereo")
                    }
                    "a=fmtp:$pt ${kept.joinToString(";")};$want"
                }
            } else {
                // The fmtp line is inserted only where the rtpmap is written with the /2 channel
                // count.
                sdp.replace(
                    "a=rtpmap:$pt opus/48000/2",
                    "a=rtpmap:$pt opus/48000/2\r\na=fmtp:$pt $want",
                )
            }
        } ?: sdp
    }

}
