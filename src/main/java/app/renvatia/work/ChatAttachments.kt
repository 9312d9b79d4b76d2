/*
 * The queue of files going into chat rooms (a camera shot, files shared from another app): one at
 * a time, each is read from its content URI, uploaded (ChatApi.upload) and then sent to its room as
 * a message of its kind. A file that can't be read or uploaded is logged and dropped.
 */
package app.renvatia.work

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.renvatia.LogBus
import app.renvatia.chat.ChatHub
import app.renvatia.net.ChatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ChatAttachments {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Mutex()

    /** Queues [uris] for [room]; [kind] ("image"...) or, when null, the kind its type names. */
    fun enqueue(ctx: Context, room: String, uris: List<Uri>, kind: String?) {
        val app = ctx.applicationContext
        for (uri in uris) scope.launch {
            queue.withLock {
                runCatching {
                    val cr = app.contentResolver
                    val mime = cr.getType(uri) ?: if (kind == "image") "image/jpeg" else "application/octet-stream"
                    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst()) it.getString(0) else null
                    } ?: uri.lastPathSegment ?: "file"
                    val bytes = cr.openInputStream(uri)!!.use { it.readBytes() }
                    val file = ChatApi.upload(app, name, mime, bytes)
                    val k = kind ?: when (mime.substringBefore('/')) { "image" -> "image"; "video" -> "video"; "audio" -> "audio"; else -> "file" }
                    ChatHub.sendPlainText(room, ChatHub.myId(), media = ChatApi.Media(file.id!!, k))
                }.onFailure { LogBus.log("CHAT", "attachment not sent: ${it.message}") }
            }
        }
    }
}
