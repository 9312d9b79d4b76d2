/*
 * Exports a file's original to a document the user picks. pick checks the signed-in owner and lock
 * state, describes the file, opens a picker session and asks the bound host to show a destination
 * chooser, leaving one pending ticket. receive consumes that ticket, re-checks the owner and both
 * picker sessions, then either locks and clears the destination or stores a Transfer under a
 * random key and starts OriginalExportService with it. The service claims the transfer through
 * take and reports progress through update, which feeds the status flow.
 */
package app.renvatia.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.renvatia.net.AdultApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.OriginalApi
import app.renvatia.ui.AppLock
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Coordinates the destination picker with the transfer service. */
object OriginalExports {
    /**
     * receive compares host and requester by identity with the Context it is given, so a Host only
     * gets results if it is that same Context.
     */
    interface Host {
        fun launchOriginalDestination(name: String, mime: String)
    }

    data class Status(
        val owner: String,
        val fileId: String,
        val `private`: Boolean,
        val phase: String,
        val written: Long = 0,
        val total: Long = 0,
    )

    internal data class Transfer(
        val owner: String,
        val file: OriginalApi.File,
        val destination: Uri,
    )

    private data class Pending(
        val owner: String,
        val file: OriginalApi.File,
        val request: String,
    )

    /**
     * host is the currently bound picker; requester is the one that launched the pending pick, and
     * may differ after a rebind.
     */
    private var host: WeakReference<Host> = WeakReference(null)
    private var requester: WeakReference<Host> = WeakReference(null)
    /**
     * Holds at most one ticket; pick refuses to start while it is set.
     */
    private var pending: Pending? = null
    private var preparing: Job? = null
    /**
     * Runs on the main thread; SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val current = MutableStateFlow<Status?>(null)
    val status: StateFlow<Status?> = current.asStateFlow()

    /**
     * Shared with the service thread, so every access synchronizes on the map.
     */
    internal val transfers = mutableMapOf<String, Transfer>()

    fun bind(value: Host) { host = WeakReference(value) }

    fun unbind(value: Host, release: Boolean) {
        if (host.get() === value) host.clear()
        // A host that is released while its pick is still pending drops the ticket and locks both
        // the app and the adult backend.
        if (release && requester.get() === value && pending != null) {
            pending = null
            requester.clear()
            AppLock.lock()
            AdultApi.lock()
        }
    }

    fun cancel(context: Context) {
        preparing?.cancel()
        context.stopService(Intent(context, OriginalExportService::class.java))
        // A null status stays null; otherwise the owner and file are kept and only the phase
        // changes.
        current.value = current.value?.copy(phase = "cancelled")
    }

    suspend fun pick(
        context: Context,
        fileId: String,
        prepareFirst: Boolean,
    ) {
        val picker = host.get() ?: throw IllegalStateException("picker_unavailable")
        val owner = RenvaTiaAuth.userId(context) ?: throw IllegalStateException("signed_out")
        if (!AppLock.canEnter(owner)) throw IllegalStateException("app_locked")
        if (pending != null || current.value?.phase in listOf("connecting", "saving")) {
            throw IllegalStateException("download_pending")
        }
        val file = OriginalApi.describe(context, fileId, prepareFirst)
        // describe suspends, so the account or lock may have changed meanwhile; the checks are
        // repeated before a picker is opened.
        if (owner != RenvaTiaAuth.userId(context) || !AppLock.canEnter(owner)) {
            throw IllegalStateException("account_changed")
        }
        val request = UUID.randomUUID().toString()
        if (!AppLock.beginPicker(request)) throw IllegalStateException("picker_already_open")
        try {
            if (prepareFirst) AdultApi.preparePicker(context, request)
            pending = Pending(owner, file, request)
            requester = WeakReference(picker)
            picker.launchOriginalDestination(
                OriginalCopy.safeName(file.name),
                file.mime,
            )
        } catch (error: Exception) {
            // Closes the picker session that was just begun; the backend is told whether the
            // server-side session was still open.
            val backendOpen = AppLock.finishPicker(request)
            if (prepareFirst) AdultApi.finishPicker(context, request, backendOpen)
            pending = null
            requester.clear()
            throw error
        }
    }

    fun receive(context: Context, uri: Uri?) {
        val ticket = pending ?: return
        if (host.get() !== context) {
            // The result came back to the launching screen rather than the bound one, so the pick
            // is dropped and counted as a resume without a result.
            if (requester.get() === context) {
                pending = null
                requester.clear()
                AppLock.resumedWithoutPickerResult()
                if (ticket.file.protected) {
                    AdultApi.finishPicker(context, ticket.request, false)
                }
            }
            return
        }
        pending = null
        requester.clear()
        val owner = ticket.owner == RenvaTiaAuth.userId(context)
        val serverOpen = AppLock.finishPicker(ticket.request)
        val backendOpen =
            !ticket.file.protected ||
                AdultApi.finishPicker(context, ticket.request, serverOpen && owner)
        if (!owner || !serverOpen || !backendOpen || !AppLock.canEnter(ticket.owner)) {
            AppLock.lock()
            if (ticket.file.protected) AdultApi.lock(context)
            // Any failed check locks the app and removes whatever the chooser created.
            uri?.let { removePartial(context, it) }
            return
        }
        // A null uri, such as a dismissed chooser, ends here with the ticket already consumed.
        val destination = uri ?: return
        if (destination.scheme != "content") {
            current.value = Status(ticket.owner, ticket.file.id, ticket.file.protected, "failed")
            return
        }
        try {
            // A failed permission grant is ignored, and the transfer is still started.
            context.contentResolver.takePersistableUriPermission(
                destination,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (e: Throwable) {}
        val application = context.applicationContext
        current.value = Status(
            ticket.owner,
            ticket.file.id,
            ticket.file.protected,
            "connecting",
            total = ticket.file.size,
        )
        // Only the key goes into the Intent; the service looks up the Transfer with take.
        preparing = io.launch {
            // Hand the transfer to the service, which claims it by key.
            val key = UUID.randomUUID().toString()
            synchronized(transfers) {
                transfers[key] = Transfer(ticket.owner, ticket.file, destination)
            }
            application.startService(
                Intent(application, OriginalExportService::class.java).putExtra("transfer", key)
            )
        }
    }

    fun removePartial(context: Context, uri: Uri) {
        // If the delete throws or returns false, the document is opened in "wt" mode and closed,
        // which truncates it to zero bytes.
        val deleted = runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }.getOrDefault(false)
        if (!deleted) {
            try {
                context.contentResolver.openOutputStream(uri, "wt")?.close()
            } catch (e: Throwable) {}
        }
    }

    /**
     * Removing on read means each key can be claimed only once; a second call returns null.
     */
    internal fun take(key: String): Transfer? = synchronized(transfers) {
        transfers.remove(key)
    }

    /**
     * total always comes from the file's size, so written can be set against it.
     */
    internal fun update(transfer: Transfer, phase: String, written: Long) {
        current.value = Status(
            transfer.owner,
            transfer.file.id,
            transfer.file.protected,
            phase,
            written,
            transfer.file.size,
        )
    }
}
