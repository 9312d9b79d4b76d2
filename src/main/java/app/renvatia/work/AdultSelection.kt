/*
 * Coordinates a single picker round trip. pick records a Pending entry and the launching host,
 * then launches the picker. receive later fills in the URIs or drops the entry. The state is a
 * StateFlow, so observers see the finished selection and call consumed to clear it. bind must come
 * before pick, and both hosts are held weakly, so neither keeps an activity alive.
 */
package app.renvatia.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.renvatia.net.AdultApi
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppLock
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks one adult media picker request at a time. If the host that launched
 * the picker goes away while its result is still awaited, the vault locks and
 * the selection is dropped.
 */
object AdultSelection {
    /**
     * awaitingResult is true while the picker is open; once receive stores URIs it becomes false,
     * and the entry waits for consumed.
     */
    data class Pending(
        val owner: String,
        val folderId: String?,
        val uris: List<Uri> = emptyList(),
        val requestId: String = UUID.randomUUID().toString(),
        val awaitingResult: Boolean = true
    )

    interface Host { fun launchAdultPicker() }

    private var host = WeakReference<Host?>(null)
    private var requestHost = WeakReference<Host?>(null)
    private val pending = MutableStateFlow<Pending?>(null)
    val state: StateFlow<Pending?> = pending.asStateFlow()

    fun bind(value: Host) { host = WeakReference(value) }
    /**
     * Clears only if the state still equals the given value, so a newer request started in the
     * meantime is not wiped.
     */
    fun consumed(value: Pending) { if (pending.value == value) pending.value = null }

    @Throws(ApiClient.ApiException::class)
    fun pick(ctx: Context, folderId: String?) {
        val activity = host.get() ?: error("picker_unavailable")
        val owner = RenvaTiaAuth.userId(ctx) ?: error("signed_out")
        // A finished selection left by another account is discarded; one from the same account, or
        // one still awaiting a result, makes the next check fail.
        pending.value?.takeIf { !it.awaitingResult && it.owner != owner }?.let { pending.value = null }
        check(pending.value == null) { "upload_selection_pending" }
        AdultApi.headers(ctx) // Called only for its checks; the result is unused.
        val candidate = Pending(owner = owner, folderId = folderId)
        if (!AppLock.beginPicker(candidate.requestId)) error("picker_already_open")
        // Any failure from here undoes the picker state in AppLock and AdultApi and clears pending
        // only if it still holds this candidate, then rethrows.
        try {
            AdultApi.preparePicker(ctx, candidate.requestId)
            pending.value = candidate
            requestHost = WeakReference(activity)
            activity.launchAdultPicker()
        } catch (e: Exception) {
            val adultActive = AppLock.finishPicker(candidate.requestId)
            AdultApi.finishPicker(ctx, candidate.requestId, adultActive)
            if (pending.value == candidate) pending.value = null
            requestHost.clear()
            throw e
        }
    }

    fun receive(ctx: Context, uris: List<android.net.Uri>) {
        val selected = pending.value?.takeIf { it.awaitingResult }
            ?: return
        if (host.get() != ctx) {
            // Not the bound host. If it launched the picker, the result is
            // lost and the selection is dropped; otherwise it is left as is.
            if (requestHost.get() == ctx) {
                pending.value = null
                requestHost.clear()
                AppLock.resumedWithoutPickerResult()
                AdultApi.finishPicker(ctx, selected.requestId, false)
            }
            return
        }
        requestHost.clear()
        // The signed-in account changed while the picker was open: lock and
        // drop the selection.
        if (selected.owner != RenvaTiaAuth.userId(ctx)) {
            AppLock.lock()
            AdultApi.lock(ctx)
            pending.value = null
            return
        }
        val adultActive = AppLock.finishPicker(selected.requestId)
        AdultApi.finishPicker(ctx, selected.requestId, adultActive)
        uris.forEach {
            // A failure to keep a persistable grant is ignored per URI, so one rejected URI does
            // not stop the rest.
            runCatching { ctx.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // An empty URI list clears the entry instead of publishing a selection with nothing in it.
        pending.value = if (uris.isNotEmpty()) selected.copy(uris = uris, awaitingResult = false) else null
    }

    fun unbind(value: Host, abandonPending: Boolean = false) {
        if (host.get() == value) host.clear()
        // Abandoning applies only when this host launched a picker that has not yet returned; the
        // selection is then dropped and both locks are applied.
        if (abandonPending &&
            requestHost.get() == value &&
            pending.value?.awaitingResult == true) {
            pending.value = null
            AppLock.lock()
            AdultApi.lock()
            requestHost.clear()
        }
    }
}
