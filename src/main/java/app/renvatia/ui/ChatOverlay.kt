/*
 * What the chat shows above every tab of the signed-in shell: it starts the chat hub, hosts the
 * call screen while a call rings or runs (and the permission and screen-capture requests the call
 * manager asks its host for), and, away from the chat tab, floats the heads of rooms with unread
 * messages; tapping one opens that room.
 */
package app.renvatia.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.chat.ChatHub
import app.renvatia.net.RenvaTiaAuth

/** Set while the call screen shows; the call manager's host hooks raise it. */
internal val callShowing = mutableStateOf(false)

@Composable
fun ChatOverlay(activity: ComponentActivity, awayFromChat: Boolean, onOpenChat: () -> Unit) {
    LaunchedEffect(RenvaTiaAuth.userId(activity)) {
        ChatHub.start(activity)
        // A call that ended while no screen showed it leaves nothing to show.
        if (CallManager.state.value.phase.let { it == CallManager.Phase.Idle || it == CallManager.Phase.Ended }) callShowing.value = false
    }
    val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) CallManager.accept(activity) else CallManager.decline()
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) CallManager.toggleCamera()
    }
    val screen = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) runCatching { CallManager.startScreenShare(data) }
    }
    DisposableEffect(activity) {
        val show: (Context, CallManager.State) -> Unit = { _, _ -> callShowing.value = true }
        CallManager.onRing = show
        CallManager.onActive = show
        CallManager.askPermissions = { video ->
            callPermissions.launch(listOfNotNull(Manifest.permission.RECORD_AUDIO, if (video) Manifest.permission.CAMERA else null).toTypedArray())
        }
        CallManager.askCameraPermission = { cameraPermission.launch(Manifest.permission.CAMERA) }
        CallManager.requestScreenShare = {
            activity.getSystemService(MediaProjectionManager::class.java)?.let { screen.launch(it.createScreenCaptureIntent()) }
        }
        onDispose {
            CallManager.onRing = null; CallManager.onActive = null
            CallManager.askPermissions = null; CallManager.askCameraPermission = null; CallManager.requestScreenShare = null
        }
    }
    if (callShowing.value) Dialog({ CallManager.hangUp() }, DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
        CallScreen(onClose = { callShowing.value = false })
    }
    if (awayFromChat) ChatHeads(onOpenChat)
}

/** Heads of the rooms with unread messages (not muted); dragging them onto the target puts them away. */
@Composable
private fun ChatHeads(onOpenChat: () -> Unit) {
    val rooms by ChatHub.conversations.collectAsState()
    val dismissed = remember { mutableStateMapOf<String, Boolean>() }
    val heads = rooms.filter { it.me.unread > 0 && !it.me.muted && it.me.status == "active" && dismissed[it.id] != true }
    if (heads.isEmpty()) return
    val t = rememberInfiniteTransition(label = "heads")
    val pulse = t.animateFloat(1f, 1.12f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse")
    val ring = t.animateFloat(0.8f, 0.2f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "ring")
    val density = LocalDensity.current
    val me = ChatHub.myId()
    val draw = remember(heads, density) {
        ChatHeadsLambda(density, heads.take(3), { id -> TabRequests.chatConversation = id; onOpenChat() }, dismissed, me, pulse, ring)
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("chat-heads")) { draw.invoke(this) }
}
