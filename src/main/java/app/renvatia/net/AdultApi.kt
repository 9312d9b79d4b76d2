/*
 * Holds the PIN-unlocked private session in memory and wraps every private-area request so its
 * result is used only while that same session is still in force. One generation counter is bumped
 * by every unlock, lock, surface leave and picker handoff, and published through state. In-flight
 * requests compare it before and after to discard results from a session that has since changed.
 * Callers unlock through unlock or unlockSigned, then use the typed fetchers, which all go through
 * call and headers. A picker handoff runs preparePicker, then leaveSurface, then finishPicker.
 * Upload tickets are a separate capability that outlives viewing access.
 */
package app.renvatia.net

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import app.renvatia.ui.AppLock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Client for the private area. The unlock session lives in process memory only.
 */
object AdultApi {

    /**
     * expires is an elapsedRealtime deadline in milliseconds, so wall-clock changes neither extend
     * nor cut a session; owner is the user id the token was issued for.
     */
    private data class Session(val token: String, val owner: String, val expires: Long)

    /**
     * Snapshots taken before a request are compared after it to reject results from a session that
     * was since locked, replaced or parked.
     */
    private val generation = AtomicLong()
    /**
     * Generations only grow, so every assignment differs from the last and StateFlow never drops
     * one as a duplicate.
     */
    private val changes = MutableStateFlow(0L)

    val state: StateFlow<Long> = changes.asStateFlow()
    /**
     * Background scope for server notifications, not tied to any screen.
     */
    private val io = CoroutineScope(Dispatchers.IO)

    /**
     * Null while locked, and also while a picker hold parks the session.
     */
    @Volatile private var session: Session? = null
    /**
     * Parks the session during a picker handoff. expectedGeneration is the generation at which the
     * hold is still valid; leaveSurface advances it with its own bump so that bump does not
     * invalidate the hold.
     */
    private data class PickerHold(
        val id: String,
        val session: Session,
        var expectedGeneration: Long,
    )

    @Volatile private var pickerHold: PickerHold? = null
    /**
     * Set on each unlock attempt so unlocked and lock can check the user and reach the server
     * without a caller-supplied context; while null, unlocked reads false.
     */
    @Volatile private var appContext: Context? = null

    @Synchronized
    @Throws(ApiClient.ApiException::class)
    fun preparePicker(ctx: Context, id: String) {
        // Only the signed-in user's live session can be handed off; anything else fails as locked
        // with 403.
        val current = session?.takeIf { unlocked && it.owner == RenvaTiaAuth.userId(ctx) }
            ?: throw ApiClient.ApiException(403, "locked", "Enter the PIN first")
        // The picker must already be pending in AppLock under this id, and only one hold may
        // exist; otherwise check throws IllegalStateException.
        check(AppLock.pendingPicker() == id && pickerHold == null)
        // The generation snapshot makes finishPicker reject this hold after any later lock or
        // unlock.
        val hold = PickerHold(id, current, generation.get())
        pickerHold = hold
        val application = ctx.applicationContext
        // The hold is set before this launches, so finishPicker can run before the background step
        // completes.
        io.launch { preparePickerOnServer(hold, application) }
    }

    /**
     * Returns false with no side effects when no hold matches id. A confirmed hold is restored
     * only if the generation still equals the one the hold recorded, the same user is signed in
     * and the session has not expired; every other outcome, cancel included, locks and returns
     * false.
     */
    @Synchronized
    fun finishPicker(ctx: Context, id: String, confirm: Boolean): Boolean {
        val hold = pickerHold?.takeIf { it.id == id } ?: return false
        if (
            confirm &&
            hold.expectedGeneration == generation.get() &&
            hold.session.owner == RenvaTiaAuth.userId(ctx) &&
            SystemClock.elapsedRealtime() < hold.session.expires
        ) {
            pickerHold = null
            session = hold.session
            // The bump announces the restored session and invalidates requests started while it
            // was parked.
            changes.value = generation.incrementAndGet()
            return true
        }
        lock(ctx)
        return false
    }

    /** Leaves the private surface without losing a just-selected picker hold. */
    @Synchronized
    fun leaveSurface(ctx: Context? = null) {
        // Only a hold for the picker AppLock still has pending, with no lock since it was
        // recorded, survives leaving.
        val hold = pickerHold
        if (
            hold != null &&
            AppLock.pendingPicker() == hold.id &&
            generation.get() == hold.expectedGeneration
        ) {
            // If session is already null the counter is left alone and the hold stays valid.
            if (session != null) {
                session = null
                // Example: a hold taken at generation 5; this makes the counter 6 and stores 6 in
                // the hold, so finishPicker still matches while requests snapshotted at 5 are
                // rejected.
                hold.expectedGeneration = generation.incrementAndGet()
                changes.value = hold.expectedGeneration
            }
            return
        }
        // Any other leave locks, which also drops a stale hold.
        lock(ctx)
    }

    /** Enforce expiry even when the private screen is not the mounted route. */
    val unlocked get() = session?.let {
        // Re-checked on every read, so an expired or other-user session reads as locked without a
        // timer or a lock call.
        SystemClock.elapsedRealtime() < it.expires &&
            appContext?.let { ctx -> RenvaTiaAuth.userId(ctx) == it.owner } == true
    } == true

    /** Scope key for caches of private content; null while locked. */
    val cacheScope get() = session?.takeIf { unlocked }?.let { "${it.owner}:${generation.get()}" }

    /** Locks immediately; the server is told in the background. */
    @Synchronized fun lock(ctx: Context? = null, everywhere: Boolean = false) {
        // Takes the token from whichever place holds it, so a parked session is revoked too.
        val old = session ?: pickerHold?.session
        session = null
        pickerHold = null
        // Bumped even when nothing was unlocked, so pending open and call results are discarded.
        changes.value = generation.incrementAndGet()
        val application = (ctx ?: appContext)?.applicationContext
        // Without any context the server is not told, but the session is still dropped locally.
        if (old != null && application != null) io.launch { lockOnServer(application, old, everywhere) }
    }

    /**
     * True for a live session, or for a ticket that is unexpired and belongs to the signed-in
     * user.
     */
    fun uploadAllowed(ctx: Context): Boolean = unlocked || liveTicket(ctx) != null

    /**
     * open guards the request made by unlockOnServer and installs the token from its reply.
     */
    suspend fun unlock(ctx: Context, pin: String, ticket: String? = null) {
        open(ctx) { unlockOnServer(ctx, pin, ticket) }
    }

    /**
     * Same flow as unlock, with the request going through the supplied sign callback.
     */
    suspend fun unlockSigned(
        ctx: Context,
        pin: String,
        sign: suspend (String) -> String,
    ) {
        open(ctx) { adultApiUnlockSigned(ctx, pin, sign) }
    }

    /**
     * Installs the token only if no lock, other unlock or account switch happened while send ran.
     * Example: overlapping unlocks take generations 7 and 8; when the first returns the counter is
     * 8, so its token is deleted and it throws private_session_changed.
     */
    private suspend fun open(ctx: Context, send: suspend () -> JSONObject) {
        // An unlock supersedes a pending picker handoff, whose parked session is revoked first.
        if (pickerHold != null) lock(ctx)
        // A lock or account switch during the request bumps the generation,
        // so the token returned below is then not installed.
        val requestGeneration = generation.incrementAndGet()
        // Read before send so a sign-out or switch during the request is detected afterwards.
        val originalOwner = RenvaTiaAuth.userId(ctx)
            ?: throw IllegalStateException("signed_out")
        appContext = ctx.applicationContext
        val response = send()
        // org.json getString throws JSONException when the reply has no token, before anything is
        // installed.
        val token = response.getString("token")
        val nowElapsed = SystemClock.elapsedRealtime()
        // Ends the local session 30 s before the server's lifetime. Example: expiresIn 1200 gives
        // 1170 s, or 1,170,000 ms; 30 or less gives 0, an already expired session.
        val effectiveTtl =
            ((response.optLong("expiresIn", 1200L) - 30).coerceAtLeast(0) * 1_000L)
        // The check and the install hold the monitor that lock and leaveSurface take, so a lock on
        // another thread falls wholly before the check or wholly after the install.
        val stale = synchronized(this) {
            val changed = requestGeneration != generation.get() || originalOwner != RenvaTiaAuth.userId(ctx)
            if (!changed) {
                session = Session(token, originalOwner, nowElapsed + effectiveTtl)
                AdultIdle.touch()
                // The counter was bumped at the start and is known unchanged here, so it is
                // published as is.
                changes.value = requestGeneration
            }
            changed
        }
        if (stale) {
            // Forget the stale token server-side, but never install it.
            runCatching {
                // Failures are ignored; the stale token still never reaches session.
                ApiClient.call(
                    ctx,
                    "DELETE",
                    "/api/play/xxx/unlock",
                    headers = mapOf("x-adult-token" to token),
                )
            }
            throw IllegalStateException("private_session_changed")
        }
    }

    /**
     * Every private request takes its token from here; throws the 403 locked error unless the
     * session is live and owned by the signed-in user.
     */
    fun headers(ctx: Context): Map<String, String> {
        val owner = RenvaTiaAuth.userId(ctx)
        return session
            ?.takeIf { unlocked && it.owner == owner }
            ?.let { mapOf("x-adult-token" to it.token) }
            ?: throw ApiClient.ApiException(403, "locked", "Enter the PIN first")
    }

    /**
     * Rejects a reply if, between snapshot and response, the generation moved, the user changed or
     * the session expired. headers throws before any network call while locked.
     */
    suspend fun call(
        ctx: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
    ): JSONObject {
        val owner = RenvaTiaAuth.userId(ctx)
        val requestGeneration = generation.get()
        return try {
            ApiClient.call(ctx, method, path, body, headers = headers(ctx)).json()
                .takeIf {
                    requestGeneration == generation.get() &&
                        owner == RenvaTiaAuth.userId(ctx) &&
                        unlocked
                }
                ?: throw IllegalStateException("private_session_changed")
        } catch (e: ApiClient.ApiException) {
            // A locked error locks only when it belongs to the current generation, so a late
            // failure from an earlier session cannot lock a newer one.
            if (e.code == "locked" && requestGeneration == generation.get()) {
                lock(ctx)
            }
            throw e
        }
    }

    data class Folder(val id: String, val name: String)

    /**
     * Optional numeric fields are null when the server sends null or omits them.
     */
    data class File(
        val id: String,
        val title: String,
        val name: String,
        val kind: String,
        val size: Long,
        val durationMs: Long?,
        val width: Int?,
        val height: Int?,
        val folderId: String?,
        val legacyFolder: String?,
        val resumeMs: Long,
        val favorite: Boolean,
        val trashedAt: String?,
        val owned: Boolean,
        val fromHandle: String?,
        val grantId: String?,
        val thumbUrl: String?,
        val hidden: Boolean = false,
    )

    data class Grant(
        val id: String,
        val fileId: String,
        val status: String,
        val revokedAt: String?,
        val incoming: Boolean,
        val handle: String,
        val name: String?,
        val kind: String = "image",
        val size: Long = 0,
        val durationMs: Long? = null,
        val title: String? = null,
        val thumbUrl: String? = null,
        val createdAt: String? = null,
    )

    /**
     * revision is "0" when the server sends none.
     */
    data class Vault(
        val files: List<File>,
        val folders: List<Folder>,
        val grants: List<Grant>,
        val revision: String = "0",
    )

    /**
     * Parses all three lists from one response; a missing or unparsable sizeBytes becomes 0.
     */
    suspend fun vault(ctx: Context): Vault {
        val j = call(ctx, "GET", "/api/play/xxx/files")
        return Vault(
            j.objects("files").map {
                File(
                    it.getString("id"),
                    it.optString("title"),
                    it.optString("name"),
                    it.optString("kind"),
                    // Sizes arrive as strings; parsing them keeps full 64-bit precision.
                    it.optString("sizeBytes").toLongOrNull() ?: 0L,
                    if (it.isNull("durationMs")) null else it.optLong("durationMs"),
                    if (it.isNull("width")) null else it.optInt("width"),
                    if (it.isNull("height")) null else it.optInt("height"),
                    it.stringOrNull("folderId"), it.stringOrNull("legacyFolder"),
                    it.optLong("resumeMs"), it.optBoolean("favorite"), it.stringOrNull("trashedAt"),
                    it.optBoolean("owned"), it.stringOrNull("fromHandle"), it.stringOrNull("grantId"),
                    it.stringOrNull("thumbUrl"), it.optBoolean("hidden"),
                )
            },
            j.objects("folders").map { Folder(it.getString("id"), it.optString("name")) },
            j.objects("grants").map {
                // kind falls back to image when absent.
                Grant(
                    it.getString("id"),
                    it.getString("fileId"),
                    it.optString("status"),
                    it.stringOrNull("revokedAt"),
                    it.optBoolean("incoming"),
                    it.optString("handle"),
                    it.stringOrNull("name"),
                    it.optString("kind", "image"),
                    it.optString("sizeBytes").toLongOrNull() ?: 0,
                    if (it.isNull("durationMs")) null else it.optLong("durationMs"),
                    it.stringOrNull("title"),
                    it.stringOrNull("thumbUrl"),
                    it.stringOrNull("createdAt"),
                )
            },
            j.optString("revision", "0"),
        )
    }

    data class Image(
        val id: String,
        val fileId: String,
        val title: String,
        val folder: String?,
        val takenAt: String?,
        val width: Int?,
        val height: Int?,
        val thumbUrl: String,
        val url: String,
    )

    /**
     * folders pairs each folder name with the count the server reports for it.
     */
    data class Gallery(
        val images: List<Image>,
        val folders: List<Pair<String, Int>>,
    )

    /**
     * Unlike vault, ids and URLs here become empty strings instead of throwing when absent.
     */
    suspend fun images(ctx: Context) = call(ctx, "GET", "/api/play/xxx/images").let { j ->
        Gallery(
            j.objects("images").map {
                Image(
                    it.optString("id"),
                    it.optString("fileId"),
                    it.optString("title"),
                    it.stringOrNull("folder"),
                    it.stringOrNull("takenAt"),
                    if (it.isNull("width")) null else it.optInt("width"),
                    if (it.isNull("height")) null else it.optInt("height"),
                    it.optString("thumbUrl"),
                    it.optString("url"),
                )
            },
            j.objects("folders").map { it.optString("name") to it.optInt("count") },
        )
    }

    /**
     * A reply missing folder, or its id or name, throws JSONException.
     */
    suspend fun folder(ctx: Context, name: String): Folder =
        call(ctx, "POST", "/api/play/xxx/folders", JSONObject().put("name", name))
            .getJSONObject("folder").let { Folder(it.getString("id"), it.getString("name")) }

    suspend fun revision(ctx: Context) = call(ctx, "GET", "/api/play/xxx/changes").getString("revision")

    suspend fun share(ctx: Context, fileId: String, recipient: String) {
        call(
            ctx,
            "POST",
            "/api/play/xxx/shares",
            JSONObject().put("fileId", fileId).put("handle", recipient),
        )
    }

    suspend fun edit(ctx: Context, fileId: String, body: JSONObject) {
        call(ctx, "PATCH", "/api/play/xxx/files/$fileId", body)
    }

    suspend fun answer(ctx: Context, grantId: String, action: String) {
        call(ctx, "PATCH", "/api/play/xxx/shares/$grantId", JSONObject().put("action", action))
    }

    /**
     * expires is an elapsedRealtime deadline in milliseconds, like Session.
     */
    data class Ticket(val token: String, val owner: String, val expires: Long)
    // Upload capability, kept in memory only.
    @Volatile private var ticket: Ticket? = null

    /**
     * Outside its owner or lifetime the ticket reads as absent but stays stored.
     */
    private fun liveTicket(ctx: Context): Ticket? =
        ticket?.takeIf {
            SystemClock.elapsedRealtime() < it.expires && it.owner == RenvaTiaAuth.userId(ctx)
        }

    /** Fetches a fresh upload ticket unless the current one lasts over an hour more. */
    suspend fun ensureUploadTicket(ctx: Context) {
            // Tickets are issued only through call, which needs an unlocked session.
            if (!unlocked) return
            val remaining = liveTicket(ctx)?.expires
                ?.minus(SystemClock.elapsedRealtime()) ?: 0L
            // Example: 50 minutes left is 3,000,000 ms, not over 3,600,000, so a new ticket is
            // fetched; no ticket counts as 0.
            if (remaining > 60L * 60L * 1_000L) return
            val owner = RenvaTiaAuth.userId(ctx) ?: return
            // Any failure keeps the current ticket and returns quietly.
            val response = runCatching {
                call(ctx, "POST", "/api/play/xxx/upload-ticket", JSONObject())
            }.getOrElse { return }
            val token = runCatching { response.getString("ticket") }.getOrNull()
                ?: return
            // Lifetime is expiresIn minus 60 s; the default 21600 gives 21540 s.
            ticket = Ticket(
                token,
                owner,
                SystemClock.elapsedRealtime() +
                    (response.optLong("expiresIn", 21600L) - 60) * 1_000L,
            )
    }

    /**
     * Prefers the session token while unlocked, otherwise the ticket, so uploads can continue
     * after viewing locks.
     */
    fun uploadHeaders(ctx: Context): Map<String, String> = if (unlocked) headers(ctx)
        else liveTicket(ctx)
            ?.let { mapOf("x-adult-upload" to it.token) }
            ?: throw ApiClient.ApiException(403, "locked", "Enter the PIN first")

    /** Forgets only the in-memory upload capability; viewing access is untouched. */
    fun forgetUploadTicket() { ticket = null }

    /**
     * headers throws first while locked, so MusicApi is never reached without a token.
     */
    suspend fun movies(ctx: Context) = MusicApi.movies(ctx, "xxx", headers(ctx))

    data class Access(
        val id: Long,
        val at: String,
        val event: String,
        val device: String?,
        val platform: String?,
    )

    /** One page of the access log; pass the returned cursor as [before]
     * to fetch older entries. */
    suspend fun accessLog(ctx: Context, before: Long? = null): Pair<List<Access>, Long?> {
        // Without before, the newest page is fetched.
        val j = call(
            ctx,
            "GET",
            "/api/play/xxx/access" + (before?.let { "?before=$it" } ?: ""),
        )
        // next is null when the server sends null or omits it, meaning there is no older page.
        return j.objects("entries").map {
            Access(
                it.getLong("id"),
                it.optString("at"),
                it.optString("event"),
                it.stringOrNull("device"),
                it.stringOrNull("platform"),
            )
        } to if (j.isNull("next")) null else j.optLong("next")
    }


    /**
     * One unlock factor of the account: the PIN ("pin") or a device's fingerprint key
     * ("biometric"); [enrolled] is false for a key registered but not yet turned on.
     */
    data class BioKey(
        val id: String,
        val device: String?,
        val createdAt: String,
        val lastUsedAt: String?,
        val factor: String = "biometric",
        val enrolled: Boolean = true,
    ) {
        val keyId get() = id
        val label get() = device.orEmpty()
        val enrolledAt: String? get() = createdAt.ifEmpty { null }
    }

    suspend fun bioKeys(ctx: Context) = call(ctx, "GET", "/api/play/xxx/biometric").objects("keys").map {
        BioKey(
            it.getString("id"),
            it.stringOrNull("device"),
            it.optString("createdAt"),
            it.stringOrNull("lastUsedAt"),
            it.optString("factor", "biometric"),
            it.optBoolean("enrolled", true),
        )
    }

    enum class Factor { PIN, BIOMETRIC }

    /**
     * Turns [factor] on (POST /api/play/xxx/factors): the PIN [credential] for PIN, proven by
     * [proof]; for BIOMETRIC the key this device registered (AdultBiometric.register).
     */
    suspend fun enroll(ctx: Context, factor: Factor, proof: String, credential: String? = null) {
        call(ctx, "POST", "/api/play/xxx/factors", JSONObject().put("factor", factor.name.lowercase())
            .put("proof", proof).put("keyId", AdultBiometric.keyId(ctx) ?: JSONObject.NULL)
            .put("credential", credential ?: JSONObject.NULL))
    }

    /** Replaces the PIN; the server checks [currentPin]. */
    suspend fun changePin(ctx: Context, newPin: String, currentPin: String) {
        call(ctx, "POST", "/api/play/xxx/pin", JSONObject().put("newPin", newPin).put("currentPin", currentPin))
    }

    /**
     * Removes this device's fingerprint key, or, with the PIN as [proof] and no key on this
     * device, the account's fingerprint factor.
     */
    suspend fun bioRevokeSelf(ctx: Context, factor: Factor? = null, proof: String? = null) {
        val id = AdultBiometric.keyId(ctx)
        call(ctx, "DELETE", "/api/play/xxx/biometric?id=" + (id ?: "") +
            if (factor == Factor.PIN && proof != null) "&pin=" + Uri.encode(proof) else "")
    }

    /** Removes another device's key [keyId], proven by the PIN [proof]. */
    suspend fun revokeDevice(ctx: Context, keyId: String, proof: String) {
        call(ctx, "DELETE", "/api/play/xxx/biometric?id=$keyId&pin=" + Uri.encode(proof))
    }

    /** PATCH /api/play/xxx/files/{id} with the fields given: favourite, title, or the folder
     *  (the last of [folders]). */
    suspend fun meta(
        ctx: Context,
        fileId: String,
        favorite: Boolean? = null,
        title: String? = null,
        folders: List<String>? = null,
    ) = edit(ctx, fileId, JSONObject().apply {
        favorite?.let { put("favorite", it) }
        title?.let { put("title", it) }
        folders?.let { put("folderId", it.lastOrNull() ?: JSONObject.NULL) }
    })

    suspend fun removeBioKey(ctx: Context, id: String) {
        call(
            ctx,
            "DELETE",
            "/api/play/xxx/biometric?id=$id",
        )
    }

    suspend fun removeFolder(ctx: Context, id: String) {
        call(ctx, "DELETE", "/api/play/xxx/folders/$id")
    }

    suspend fun renameFolder(ctx: Context, id: String, name: String) {
        call(
            ctx,
            "PATCH",
            "/api/play/xxx/folders/$id",
            JSONObject().put("name", name),
        )
    }

    /**
     * Sends the action through the same PATCH as edit.
     */
    suspend fun action(ctx: Context, fileId: String, action: String) = edit(
        ctx,
        fileId,
        JSONObject().put("action", action),
    )

    suspend fun enrollChallenge(ctx: Context) = call(
        ctx,
        "GET",
        "/api/play/xxx/biometric/challenge?key=enroll",
    ).getString("nonce")

    /**
     * Returns the new key's id; the nonce passed in is the kind enrollChallenge returns.
     */
    suspend fun enrollKey(
        ctx: Context,
        pin: String,
        publicKey: String,
        nonce: String,
        signature: String,
    ) = call(
        ctx,
        "POST",
        "/api/play/xxx/biometric",
        JSONObject()
            .put("pin", pin)
            .put("publicKey", publicKey)
            .put("nonce", nonce)
            .put("signature", signature),
    ).getString("id")

    /** Resolves the redirect location of a private file view. */
    suspend fun viewUrl(ctx: Context, fileId: String, variant: String = "orig"): String {
        // Same generation check as call, done by hand because the reply is a redirect, not JSON.
        val requestGeneration = generation.get()
        // allowRedirect leaves the redirect unfollowed so its location can be returned.
        val reply = ApiClient.call(
            ctx,
            "GET",
            "/api/files/$fileId/view?v=$variant",
            headers = headers(ctx),
            allowRedirect = true,
        )
        if (requestGeneration != generation.get() || !unlocked) {
            throw IllegalStateException("private_session_changed")
        }
        // A reply without a location throws original_unavailable.
        return reply.location ?: throw IllegalStateException("original_unavailable")
    }


    /** Ends [old] on the server: DELETE /api/play/xxx/unlock with its token ([everywhere]
     *  also ends the account's other private sessions). Failures are ignored. */
    private suspend fun lockOnServer(app: Context, old: Session, everywhere: Boolean) {
        runCatching {
            ApiClient.call(app, "DELETE", "/api/play/xxx/unlock" + if (everywhere) "?everywhere=1" else "",
                headers = mapOf("x-adult-token" to old.token), userId = old.owner)
        }
    }

    /** POST /api/play/xxx/unlock {pin, confirm?}: [confirm] is the repeated PIN when it is first
     *  set. The reply carries the session token and its expiresIn. */
    private suspend fun unlockOnServer(ctx: Context, pin: String, confirm: String?): JSONObject =
        ApiClient.post(ctx, "/api/play/xxx/unlock",
            JSONObject().put("pin", pin).apply { if (confirm != null) put("confirm", confirm) })

    /** Tells the server the session is parked for picker [PickerHold.id] (POST
     *  /api/play/xxx/picker {request}), so it outlives the picker. Failures are ignored. */
    private suspend fun preparePickerOnServer(hold: PickerHold, app: Context) {
        runCatching {
            ApiClient.call(app, "POST", "/api/play/xxx/picker", JSONObject().put("request", hold.id),
                headers = mapOf("x-adult-token" to hold.session.token), userId = hold.session.owner)
        }
    }
}
