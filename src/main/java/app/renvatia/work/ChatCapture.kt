/*
 * Runs one camera capture at a time. take creates an empty file and its content URI, records the
 * request and launches the camera through the bound host; receive then either queues the file or
 * deletes it. The request id passed to AppLock.beginPicker is handed back to finishPicker on each
 * path.
 */
package app.renvatia.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.renvatia.chat.ChatHub
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppLock
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Captures one photo into a private JPEG for a chat room and hands it to the
 * attachment queue. Capture is bound to the signed-in account and room, and
 * writes a short-lived file exposed through the app's chatcamera FileProvider.
 */
object ChatCapture {
    interface Host { fun launchChatCamera(uri: Uri) }

    data class Pending(val owner: String, val room: String, val uri: Uri, val request: String)

    private var host = WeakReference<Host?>(null)
    private var pending: Pending? = null

    fun bind(value: Host) { host = WeakReference(value) }

    fun take(ctx: Context, room: String) {
        val activity = host.get() ?: error("camera_unavailable")
        val owner = RenvaTiaAuth.userId(ctx) ?: error("signed_out")
        // The signed-in user must match the chat identity and be allowed past AppLock, and only
        // one capture may be open.
        if (!AppLock.canEnter(owner) || owner != ChatHub.myId() || pending != null) {
            error("camera_unavailable")
        }
        val request = UUID.randomUUID().toString()
        if (!AppLock.beginPicker(request)) error("camera_already_open")
        // Declared outside the try so the catch can delete a file that was created before the
        // launch failed.
        var uri: Uri? = null
        try {
            uri = destination(ctx)
            pending = Pending(owner = owner, room = room, uri = uri, request = request)
            activity.launchChatCamera(uri)
        } catch (exception: Exception) {
            pending = null
            AppLock.finishPicker(request)
            uri?.let { deleteSource(ctx, it) }
            throw exception
        }
    }

    fun receive(ctx: Context, success: Boolean) {
        // A result that reaches a context other than the bound host is ignored, and pending stays
        // set.
        if (host.get() != ctx) return
        val current = pending ?: return
        pending = null
        val adultActive = AppLock.finishPicker(current.request)
        // If finishPicker returns false, the capture is deleted even when the camera reported
        // success.
        val sameAccount = adultActive &&
            RenvaTiaAuth.userId(ctx) == current.owner &&
            AppLock.canEnter(current.owner)
        // Only a non-empty capture is handed to the attachment queue.
        val captureOwnedAndUsable = runCatching {
            ctx.contentResolver.openAssetFileDescriptor(current.uri, "r")?.use { it.length > 0 } == true
        }.getOrDefault(false)
        if (success && sameAccount && captureOwnedAndUsable) {
            ChatAttachments.enqueue(ctx, current.room, listOf(current.uri), "image")
        } else {
            deleteSource(ctx, current.uri)
        }
        // Revoked on both paths, so no read or write grant on this URI outlives the capture.
        ctx.revokeUriPermission(current.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    fun unbind(value: Host, abandonPending: Boolean) {
        if (host.get() != value) return
        host.clear()
        if (abandonPending) {
            pending = null
            AppLock.resumedWithoutPickerResult()
        }
    }

    internal fun destination(ctx: Context): Uri {
        val root = File(ctx.filesDir, "chat-camera").apply { mkdirs() }
        // Captures older than a day are removed.
        root.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        // A random name keeps captures apart; the file is created empty so the FileProvider URI
        // points at an existing file.
        val file = File(root, "${UUID.randomUUID()}.jpg").apply { createNewFile() }
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.chatcamera", file)
    }

    internal fun deleteSource(ctx: Context, uri: Uri) {
        // Only URIs from this app's chatcamera provider are deleted; other authorities are left
        // alone.
        if (uri.authority != "${ctx.packageName}.chatcamera") return
        runCatching { ctx.contentResolver.delete(uri, null, null) }
    }
}
