/*
 * Runs one BitTorrent session for the signed-in account. It keeps that account's torrent records
 * in the database and publishes them as observable snapshots. Public operations go through
 * `serialized` onto one single-thread dispatcher, so the record map and the attached and
 * configured sets are only changed on that thread. The alert listener only completes deferreds and
 * hands resume-data writes back to the scope. `open` loads the account and starts a loop that
 * calls `tick` every three seconds; `tick` starts the native session when needed, drives each
 * record through `update` and republishes snapshots. Records move between the states metadata,
 * select, downloading, complete, paused and error, and `put` persists every change before the
 * in-memory map sees it.
 */
package app.renvatia.torrent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.AtomicFile
import app.renvatia.core.design.R
import app.renvatia.net.NoticeOutbox
import app.renvatia.net.RenvaTiaAuth
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.Entry
import org.libtorrent4j.FileStorage
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.DhtBootstrapAlert
import org.libtorrent4j.alerts.FileErrorAlert
import org.libtorrent4j.alerts.ListenFailedAlert
import org.libtorrent4j.alerts.ListenSucceededAlert
import org.libtorrent4j.alerts.MetadataFailedAlert
import org.libtorrent4j.alerts.MetadataReceivedAlert
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.alerts.SaveResumeDataFailedAlert
import org.libtorrent4j.alerts.TorrentAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TorrentRemovedAlert
import org.libtorrent4j.alerts.TrackerErrorAlert
import org.libtorrent4j.alerts.TrackerReplyAlert
import org.libtorrent4j.alerts.TrackerWarningAlert
import org.libtorrent4j.swig.settings_pack

internal object TorrentEngine {
    /**
     * Every state-changing call and the poll loop run on this single thread, which is why the
     * plain maps and sets below need no locking of their own.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "1ife-torrent")
    }.asCoroutineDispatcher()
    /**
     * `SupervisorJob` keeps a failing child, such as a tracker probe or a resume write, from
     * cancelling the poll loop or the other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Taken only in `resumeSaved`, so the owner and epoch check and the resume-file write happen
     * as one step.
     */
    private val stateLock = Mutex()
    /**
     * In-memory copy of the current owner's database rows, keyed by the lowercase 40-character hex
     * info hash; `put` keeps it in step with the database.
     */
    private val records = linkedMapOf<String, TorrentRecord>()
    /**
     * Hashes already handed to the native session since their last `detach` or `stopNative`;
     * `update` uses it to avoid adding a torrent twice.
     */
    private val attached = linkedSetOf<String>()
    /**
     * Hashes whose metadata-dependent setup (trackers, private flags, file priorities, state
     * change) has been applied once, so `update` does it a single time per attachment.
     */
    private val configured = linkedSetOf<String>()
    /**
     * Per-hash failure message from `tick` that snapshots show before any network hint; it is
     * cleared whenever the account changes or signs out.
     */
    private val problems = linkedMapOf<String, String>()
    private val _items = MutableStateFlow<List<TorrentSnapshot>>(emptyList())
    private lateinit var ctx: Context
    private var session: SessionManager? = null
    private var trackerBridge: TrackerBridge? = null
    private var poll: Job? = null
    /**
     * Counts `tick` runs. Every twentieth run, about one minute at the three-second delay, asks
     * all attached handles to save resume data.
     */
    private var ticks = 0
    private var generation = 0L
    @Volatile
    private var owner: String? = null
    /**
     * Network seen on the previous `logNetwork` call, compared to spot a switch between networks.
     */
    private var lastNetwork: Network? = null

    val items = _items.asStateFlow()
    /**
     * With no collector, emitted messages are dropped. With collectors, up to 16 can wait before
     * `emit` suspends the poll loop.
     */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    /**
     * Per-hash counter that `detach` raises. The listener reads it when resume data arrives and
     * `resumeSaved` compares it again, so data from a handle removed in between is never written.
     */
    private val resumeEpoch = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Deferreds completed and removed by the listener when resume data for that hash is saved or
     * fails to save.
     */
    private val flushes = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<Unit>>()
    /**
     * Registered by `detach` before it removes a handle, and completed by the listener's
     * `TorrentRemovedAlert` branch so `detach` knows the removal finished.
     */
    private val removals = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<Unit>>()

    /**
     * True once the torrent feature opened the engine in this process; the sign-out teardown
     * restarts the engine only then, so the native session never starts unasked.
     */
    @Volatile
    var wanted = false
        private set

    /** The loaded account's engine, bound to the owner loaded when it is read. */
    val account get() = Account(owner)

    /**
     * wipe drops the account's torrents from memory (its rows and files stay for its next
     * sign-in), close stops its loop and native session, start opens the engine for whoever is
     * signed in now. wipe and close do nothing once another account is loaded.
     */
    class Account(private val owner: String?) {
        suspend fun wipe() = serialized {
            if (owner == null || TorrentEngine.owner != owner) return@serialized
            records.clear()
            problems.clear()
            snapshots()
        }

        suspend fun close() {
            if (owner != null) signOut(owner)
        }

        suspend fun start() = open(ctx)
    }

    /**
     * Switches the engine to whichever user is signed in now, and throws "torrent_account" when
     * none is. The same owner only republishes snapshots. A new owner stops the native session,
     * reloads that owner's rows, and moves older positions stored in shared preferences into each
     * record's `watchJson`.
     */
    private suspend fun load(context: Context) {
        ctx = context.applicationContext
        val next = RenvaTiaAuth.userId(ctx) ?: throw IllegalStateException("torrent_account")
        if (owner == next) {
            snapshots()
            return
        }
        // Everything tied to the previous account (loop, session, handles) is torn down before
        // `owner` changes, so resume data saved during `stopNative` is still written under the old
        // account.
        generation += 1
        poll?.cancel()
        poll = null
        stopNative()
        owner = next
        records.clear()
        problems.clear()
        TorrentDatabase.get(ctx).torrents().list(next).forEach { records[it.hash] = it }
        val resume = ctx.getSharedPreferences("torrent_resume", Context.MODE_PRIVATE)
        // For each video file with no key for its index in `watchJson`, a stored position is
        // copied in with duration 0. For example, no key "3" and a preference value of 120000 for
        // index 3 calls `progress` with 120000. Values of 0 or below are skipped.
        for (item in records.values.toList()) {
            var json = item.watchJson
            for (file in TorrentFiles.decode(item).filter { it.video }) {
                if (JSONObject(json).has(file.index.toString())) continue
                val key = "torrent:${TorrentFiles.ownerKey(next)}:${item.hash}:${file.index}"
                val old = resume.getLong(key, 0).takeIf { it > 0 } ?: continue
                json = TorrentLibraryState.progress(item.copy(watchJson = json), file.index, old, 0)
            }
            // The record is rewritten only when something was migrated, which avoids a database
            // write per record on every load.
            if (json != item.watchJson) put(item.copy(watchJson = json))
        }
        snapshots()
    }

    /**
     * The default `expected` is read when the call is made, before switching threads. If another
     * account has been loaded by the time this runs, nothing is cleared. Passing null signs out
     * whoever is loaded.
     */
    suspend fun signOut(expected: String? = owner) = serialized {
        if (expected != null && owner != expected) return@serialized
        poll?.cancel()
        poll = null
        stopNative()
        owner = null
        records.clear()
        problems.clear()
        _busy.value = false
        snapshots()
    }

    /**
     * Adds a magnet given as bytes and returns its info hash. The hash must be 40 lowercase hex
     * characters and not already present, and the torrent root must have at least
     * `TorrentFiles.required` of a 4 GiB reserve free. The new record starts in "metadata" with
     * empty file list, selection and JSON fields.
     */
    suspend fun add(magnet: ByteArray) = serialized {
        checkOwner()
        val params = AddTorrentParams.parseMagnetUri(magnet.decodeToString())
        require(!params.infoHashes.v1.isAllZeros) { "torrent_magnet" }
        val hash = params.infoHashes.v1.toHex().lowercase()
        require(hash.matches(Regex("[0-9a-f]{40}"))) { "torrent_magnet" }
        require(hash !in records) { "torrent_duplicate" }
        val root = root(hash)
        // `4L shl 30` is 4,294,967,296 bytes, a fixed reserve used because file sizes are unknown
        // before metadata arrives. `root` also creates the directory.
        require(root.usableSpace >= TorrentFiles.required(4L shl 30)) { "torrent_space" }
        put(
            TorrentRecord(
                owner = checkNotNull(owner),
                hash = hash,
                name = params.name,
                magnet = magnet.decodeToString(),
                files = "[]",
                selected = "",
                deleted = "",
                state = "metadata",
                seeding = false,
                seedUntil = 0,
                watchJson = "{}",
                libraryJson = "{}",
                addedAt = System.currentTimeMillis()
            )
        )
        hash
    }

    /**
     * Same checks and starting record as `add`, but from text. Leading and trailing whitespace is
     * trimmed, the text must begin with the btih magnet prefix, and the trimmed form is what gets
     * stored.
     */
    suspend fun addMagnet(source: String) = serialized {
        checkOwner()
        val trimmed = source.trim()
        val valid = trimmed.startsWith("magnet:?xt=urn:btih:")
        require(valid) { "torrent_magnet" }
        val params = AddTorrentParams.parseMagnetUri(trimmed)
        require(!params.infoHashes.v1.isAllZeros) { "torrent_magnet" }
        val hash = params.infoHashes.v1.toHex().lowercase()
        require(hash.matches(Regex("[0-9a-f]{40}"))) { "torrent_magnet" }
        require(hash !in records) { "torrent_duplicate" }
        require(root(hash).usableSpace >= TorrentFiles.required(4L shl 30)) { "torrent_space" }
        put(
            TorrentRecord(
                owner = checkNotNull(owner), hash = hash, name = params.name, magnet = trimmed, files = "[]", selected = "",
                deleted = "", state = "metadata", seeding = false, seedUntil = 0,
                watchJson = "{}", libraryJson = "{}",
                addedAt = System.currentTimeMillis()
            )
        )
        hash
    }

    /**
     * Accepts the user's file choice, only while the record is in "select". Indexes are checked
     * against positions in the decoded file list, and the ones not already deleted must be
     * non-empty. Free space must cover their combined size given what is already downloaded.
     */
    suspend fun select(hash: String, selected: Set<Int>) = serialized {
        checkOwner()
        val item = checkNotNull(records[hash])
        val files = TorrentFiles.decode(item)
        require(selected.isNotEmpty() && selected.all { it in files.indices }) { "torrent_select" }
        val removed = TorrentFiles.indexes(item.deleted)
        // Example: sizes 1 GB at index 0 and 2 GB at index 1, with {0,1} selected and 1 deleted,
        // leaves needed = [index 0] and 1 GB counted toward space.
        val needed = files.filter { it.index in selected && it.index !in removed }
        require(item.state == "select") { "torrent_select" }
        require(needed.isNotEmpty()) { "torrent_select" }
        require(
            root(hash).usableSpace >= TorrentFiles.required(
                needed
                    .sumOf { it.size }, TorrentFiles.downloaded(item)
            )
        ) { "torrent_space" }
        // The selection is stored sorted and comma-joined, so {2,0} becomes "0,2". "downloading"
        // makes the next tick attach or configure the handle with these priorities.
        put(item.copy(selected = selected.sorted().joinToString(","), state = "downloading"))
        problems.remove(hash)
        configured.remove(hash)
    }

    /**
     * Other states are left untouched. `detach` removes the native handle, so a later `resume`
     * starts it again from stored metadata or the magnet.
     */
    suspend fun stop(hash: String) = serialized {
        checkOwner()
        val item = checkNotNull(records[hash])
        if (item.state !in setOf("metadata", "downloading", "select")) return@serialized
        detach(hash)
        put(item.copy(state = "paused"))
    }

    /**
     * Removes the handle, the record, its database row and the whole per-torrent directory,
     * including the `.source.torrent` and `.resume` files kept there.
     */
    suspend fun remove(hash: String) = serialized {
        checkOwner()
        detach(hash)
        records.remove(hash)
        TorrentDatabase.get(ctx).torrents().delete(owner ?: throw IllegalStateException(), hash)
        root(hash).deleteRecursively()
    }

    /**
     * Deletes using the current owner as the token. The in-use callback always answers false, so
     * no playback check is made.
     */
    suspend fun deleteFile(hash: String, index: Int) = serialized {
        deleteFilesLocked(owner ?: throw IllegalStateException("torrent_account"), hash, setOf(index)) { false }
    }

    /**
     * `token` is the account the caller expects. `isActive` is asked with the file URI of each
     * target and should answer true while that file is in use, which makes the call fail with
     * "torrent_busy".
     */
    suspend fun deleteFiles(
        token: String,
        hash: String,
        indexes: Set<Int>,
        isActive: (String) -> Boolean
    ) = serialized { deleteFilesLocked(token, hash, indexes, isActive) }

    /**
     * Stores native progress before pausing the handle. Seeding is cleared, but the state and the
     * attachment stay as they are.
     */
    suspend fun pause(hash: String) = serialized {
        checkOwner()
        val item = checkNotNull(records[hash])
        checkpoint(hash)
        handle(hash)?.pause()
        put(item.copy(seeding = false))
    }

    /**
     * The space reserve is only required when the record is not seeding. A paused record returns
     * to "metadata" if it never got a file list ("[]"), otherwise to "downloading". Records in
     * other states are rewritten unchanged.
     */
    suspend fun resume(hash: String) = serialized {
        checkOwner()
        val item = checkNotNull(records[hash])
        if (!item.seeding) {
            require(root(hash).usableSpace >= TorrentFiles.required(4L shl 30)) { "torrent_space" }
        }
        put(
            if (item.state == "paused") {
                item.copy(state = if (item.files == "[]") "metadata" else "downloading")
            } else {
                item
            }
        )
        configured.remove(hash)
    }

    /**
     * Cancels the loop and stops the session outright, then marks every active or complete record
     * paused with seeding off. Error and already-paused records keep their state. The loop stays
     * stopped until `open` is called again.
     */
    suspend fun pauseAll() = serialized {
        checkOwner()
        poll?.cancel()
        poll = null
        generation += 1
        stopNative()
        _busy.value = false
        for (item in records.values.toList()) {
            put(item.copy(state = if (item.state in setOf("metadata", "downloading", "select", "complete")) "paused" else item.state, seeding = false))
        }
    }

    /**
     * Enabling after the old window has passed opens a new seven-day window of 7 × 24 × 3600 ×
     * 1000 = 604,800,000 ms from now. Otherwise, and always when disabling, the stored deadline is
     * kept.
     */
    suspend fun seeding(hash: String, enabled: Boolean) = serialized {
        checkOwner()
        val item = checkNotNull(records[hash])
        val until = if (enabled && item.seedUntil <= System.currentTimeMillis()) {
            System.currentTimeMillis() + 7 * 24 * 3600 * 1000L
        } else {
            item.seedUntil
        }
        put(item.copy(seeding = enabled, seedUntil = until))
    }

    /**
     * Stores the playback position for one file. When `canDeleteFinished` agrees, that file is
     * deleted at once, with no in-use check.
     */
    suspend fun watch(hash: String, name: String, index: Int, position: Long, duration: Long, deleteFinished: Boolean = false) =
        serialized {
            checkOwner()
            val item = records[hash] ?: return@serialized
            put(item.copy(watchJson = TorrentLibraryState.progress(item, index, position, duration)))
            if (TorrentLibraryState.canDeleteFinished(deleteFinished, position, duration)) {
                deleteFilesLocked(owner ?: throw IllegalStateException("torrent_account"), hash, setOf(index)) { false }
            }
        }

    /**
     * Returns the on-disk file for an index. It returns null when the record or index is unknown,
     * the file is marked deleted, or nothing exists at the resolved path yet.
     */
    suspend fun file(hash: String, index: Int): File? = serialized {
        checkOwner()
        val item = records[hash] ?: return@serialized null
        val file = TorrentFiles.decode(item).firstOrNull { it.index == index } ?: return@serialized null
        if (file.deleted) return@serialized null
        val root = root(hash)
        TorrentFiles.resolve(root, file.path).takeIf(File::exists)
    }

    suspend fun saved(hash: String, index: Int, key: String) = serialized {
        checkOwner()
        val item = records[hash] ?: return@serialized
        put(item.copy(libraryJson = TorrentFiles.saved(item.libraryJson, index, key)))
    }

    /**
     * Stores the keep plan in the keep data; `token` is the account the caller expects. With a plan
     * set, a file that `finished` reports done, judged on the record as read before this update, is
     * deleted straight away.
     */
    suspend fun keepPlan(token: String, hash: String, index: Int, plan: TorrentKeepPlan?) = serialized {
        checkOwner()
        val item = records[hash] ?: return@serialized
        put(item.copy(keepJson = TorrentLibraryState.plan(item, index, plan)))
        if (plan != null && TorrentLibraryState.finished(item, index)) {
            deleteFilesLocked(token, hash, setOf(index)) { false }
        }
    }

    /**
     * Applies the owner's upload receipts to every torrent with keep plans. A plan whose parts are
     * all uploaded (see `TorrentLibraryState.receipts`) has its local files deleted, unless one is
     * in use, then marks those files saved under their library ids and is dropped. A plan whose
     * files are busy stays for a later call. Returns whether any torrent changed.
     */
    suspend fun reconcileLibrary(
        context: Context,
        token: String,
        receipts: List<TorrentUploadReceipt>,
        isActive: (String) -> Boolean
    ): Boolean = serialized {
        load(context)
        checkOwner()
        if (owner != token) return@serialized false
        var changed = false
        for (hash in records.keys.toList()) {
            for ((index, plan) in TorrentLibraryState.plans(records[hash] ?: continue)) {
                val ids = TorrentLibraryState.receipts(token, plan, receipts) ?: continue
                if (runCatching { deleteFilesLocked(token, hash, ids.keys, isActive) }.isFailure) continue
                val item = records[hash] ?: continue
                var library = item.libraryJson
                ids.forEach { (part, id) -> library = TorrentFiles.saved(library, part, id) }
                put(item.copy(libraryJson = library, keepJson = TorrentLibraryState.plan(item, index, null)))
                changed = true
            }
        }
        changed
    }

    /**
     * Caller must already be on the dispatcher. Every index must name a file, and none may be in
     * use before or after the handle is removed, because `detach` can suspend for up to five
     * seconds. The record is tombstoned (added to deleted, dropped from selected, paused, not
     * seeding) before files are removed, so a failed delete still leaves the record marked.
     */
    private suspend fun deleteFilesLocked(token: String, hash: String, indexes: Set<Int>, isActive: (String) -> Boolean) {
        require(indexes.isNotEmpty()) { "torrent_select" }
        val item = records.getValue(hash)
        val all = TorrentFiles.decode(item)
        val targets = all.filter { it.index in indexes }
        // `indexes` is a set, so a size mismatch means at least one index has no matching file.
        require(targets.size == indexes.size) { "torrent_invalid" }
        val paths = targets.map { TorrentFiles.resolve(root(hash), it.path) }
        check(paths.none { isActive(Uri.fromFile(it).toString()) }) { "torrent_busy" }
        detach(hash)
        checkOwner()
        check(owner == token) { "torrent_account" }
        check(paths.none { isActive(Uri.fromFile(it).toString()) }) { "torrent_busy" }
        val item2 = records.getValue(hash)
        // Example: deleted "1" plus indexes {4,2} gives "1,2,4".
        val deleted = (TorrentFiles.indexes(item2.deleted) + indexes).sorted().joinToString(",")
        val tombstoned = item2.copy(
            selected = (TorrentFiles.indexes(item2.selected) - indexes).sorted().joinToString(","),
            deleted = deleted,
            state = "paused", seeding = false
        )
        put(tombstoned)
        // A missing file counts as already gone. A failed delete throws "torrent_delete_failed"
        // after the tombstone is already stored.
        paths.forEach { file ->
            check(!file.exists() || file.delete()) { "torrent_delete_failed" }
        }
        // The resume data describes the removed handle's file layout, so it is dropped and the
        // next attach starts without it.
        resumeFile(hash).delete()
    }

    /**
     * Loads the signed-in account and starts the poll loop only if it is not already running. The
     * loop shares the single dispatcher. A failed tick is logged and emitted on `errors`, and the
     * loop keeps going three seconds later.
     */
    suspend fun open(context: Context) = serialized {
        wanted = true
        load(context)
        if (poll?.isActive == true) return@serialized
        poll = scope.launch {
            while (true) {
                try {
                    tick()
                } catch (error: Exception) {
                    val message = error.message?.takeIf(String::isNotBlank) ?: "torrent_error"
                    TorrentLog.problem("torrent supervision failed: ${TorrentLog.clean(error.message.orEmpty())}")
                    errors.emit(message)
                }
                delay(3_000)
            }
        }
    }

    /**
     * Loads the account, then throws "torrent_busy" if any record is fetching metadata,
     * downloading or seeding. Otherwise it returns normally.
     */
    suspend fun run(context: Context) = serialized {
        load(context)
        check(records.values.none { it.state in setOf("metadata", "downloading") || it.seeding }) { "torrent_busy" }
    }

    /**
     * Stores progress for every attached torrent, pauses it and asks for resume data with the info
     * dict and a disk-cache flush. It then stops the session, clears the attachment sets and stops
     * the tracker bridge. Callers must cancel the poll loop first if it should not restart the
     * session.
     */
    private suspend fun stopNative() {
        for (hash in attached.toList()) checkpoint(hash)
        for (hash in attached) {
            handle(hash)?.let {
                it.pause()
                it.saveResumeData(TorrentHandle.SAVE_INFO_DICT.or_(TorrentHandle.FLUSH_DISK_CACHE))
            }
        }
        // Give the pending resume-data saves a moment before the session goes away.
        if (session != null) delay(300)
        session?.stop()
        session = null
        attached.clear()
        configured.clear()
        _busy.value = false
        trackerBridge?.stop()
        trackerBridge = null
    }

    /**
     * One supervision pass. It expires seeding windows, pauses the session when networking is not
     * allowed, creates the session and bridge on first need, drives each record through `update`,
     * and logs progress. Every twentieth pass requests resume data. It then republishes snapshots
     * and the busy flag.
     */
    private suspend fun tick() {
        // Seeding ends here once its deadline passes, whatever the state.
        for (item in records.values.filter { it.seeding && System.currentTimeMillis() >= it.seedUntil }) put(item.copy(seeding = false))
        val network = networkAllowed()
        if (records.values.any { it.state in setOf("metadata", "downloading") || it.seeding }) logNetwork(network)
        // Without allowed networking the session is only paused, so handles stay attached and
        // resume on the next allowed tick.
        if (!network) {
            session?.pause()
            _busy.value = records.values.any { it.state in setOf("metadata", "downloading") || it.seeding }
            snapshots()
            return
        }
        // The session is created only when a record needs it. Seeding on a record that is not
        // "complete" does not start one.
        if (session == null && records.values.any { it.state in setOf("metadata", "downloading") || (it.state == "complete" && it.seeding) }) {
            // The bridge's DNS choice and log hook are set before the bridge is built, so its
            // first lookups follow the stored preference.
            TrackerBridge.useAppDns = ctx.getSharedPreferences("torrent_settings", Context.MODE_PRIVATE)
                .getBoolean("app_dns", false)
            TrackerBridge.dnsLog = ::tickDnsLog
            trackerBridge = TrackerBridge(log = ::logBridge).also { it.start() }
            // At most 80 connections, 3 active downloads, 3 active seeds and 6 active torrents
            // overall.
            val pack = SettingsPack()
                .connectionsLimit(80)
                .activeDownloads(3)
                .activeSeeds(3)
                .activeLimit(6)
            pack.setEnableDht(true)
            pack.setEnableLsd(false)
            // HTTPS tracker certificates are validated.
            pack.setBoolean(settings_pack.bool_types.validate_https_trackers.swigValue(), true)
            pack.setDhtBootstrapNodes("dht.libtorrent.org:25401,router.bittorrent.com:6881")
            // The listener is added before `start`, so alerts raised while starting reach it.
            session = SessionManager().apply {
                addListener(listener)
                start(SessionParams(pack))
            }
            TorrentLog.event(
                "session started bridge=${trackerBridge?.port ?: -1} " +
                    "appDns=${TrackerBridge.useAppDns}"
            )
        }
        // Undoes a pause left by an earlier tick without network.
        session?.resume()
        for (item in records.values.toList()) {
            // A failure in one record pauses its handle, stores the message for snapshots and
            // moves it to "error". Other records still get their turn.
            try {
                update(item)
            } catch (error: Exception) {
                handle(item.hash)?.pause()
                TorrentLog.problem(
                    "${TorrentLog.id(item.hash)} stopped in ${item.state}: " +
                        TorrentLog.failure(error)
                )
                problems[item.hash] = error.message ?: "torrent_error"
                put(item.copy(state = "error"))
            }
        }
        logProgress()
        ticks += 1
        if (ticks % 20 == 0) attached.forEach { handle(it)?.saveResumeData(TorrentHandle.SAVE_INFO_DICT.or_(TorrentHandle.FLUSH_DISK_CACHE)) }
        snapshots()
        // Set after the updates, so records that just finished or stopped seeding no longer count
        // as busy.
        _busy.value = records.values.any { it.state in setOf("metadata", "downloading") || (it.state == "complete" && it.seeding) }
    }

    /**
     * Requires an active network with internet capability. Metered networks are allowed only when
     * the "mobile" preference is on. No active network returns false.
     */
    private fun networkAllowed(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (ctx.getSharedPreferences("torrent_settings", Context.MODE_PRIVATE).getBoolean("mobile", false) || !cm.isActiveNetworkMetered)
    }

    /**
     * `pace` decides per key whether a line is due, given its signature and the time. `probes` is
     * built with 600,000 ms (10 × 60,000) instead of the default.
     */
    private val pace = TorrentLogPace()
    private val probes = TorrentLogPace(10L * 60_000L)
    private fun clock() = System.currentTimeMillis()

    /**
     * `wifi` receives `networkAllowed`'s result.
     */
    private fun logNetwork(wifi: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        val network = cm.activeNetwork
        // Any change of active network, including to or from none, clears cached tracker
        // addresses. Sockets are reopened and trackers re-asked only when moving between two real
        // networks with a session running.
        if (network != lastNetwork) {
            val previous = lastNetwork
            lastNetwork = network
            // Cached tracker addresses may not hold on a different network.
            TrackerDns.forgetAll()
            if (previous != null && network != null) {
                session?.let { native ->
                    TorrentLog.event("network changed, reopening sockets and asking trackers again")
                    // Wrapped so a native failure here does not fail the whole tick.
                    runCatching { native.swig().reopen_network_sockets() }
                    attached.forEach { handle(it)?.forceReannounce() }
                }
            }
        }
        val forced = ctx.getSharedPreferences("torrent_settings", Context.MODE_PRIVATE)
            .getBoolean("mobile", false)
        val message = TorrentLog.network(cm, forced, wifi)
        if (pace.due("network", message, clock())) TorrentLog.event(message)
    }

    private fun logProgress() {
        val native = session ?: return
        val watched = records.values.filter {
            it.state in setOf("metadata", "downloading") || (it.state == "complete" && it.seeding)
        }
        if (watched.isEmpty()) return
        // Session-wide DHT facts are reported only when these change.
        val session = "session running=${native.isRunning} paused=${native.isPaused} " +
            "dht=${native.isDhtRunning} nodes=${native.dhtNodes()}"
        // Paced on running, paused and DHT state only, so a changing node count alone does not
        // produce a line.
        if (pace.due("session", "${native.isRunning}|${native.isPaused}|${native.isDhtRunning}", clock()))
            TorrentLog.event(session)
        for (item in watched) {
            val handle = handle(item.hash) ?: continue
            val status = handle.status() ?: continue
            val state = status.state().name
            // A status line comes out when the record state, native state, having any peers, or
            // the error flag changes, or when `pace` otherwise allows it.
            val signature = "${item.state}|$state|${status.numPeers() > 0}|${status.errorCode().isError}"
            if (!pace.due("status ${item.hash}", signature, clock())) continue
            TorrentLog.event(
                TorrentLog.status(
                    item.hash, item.state, state,
                    (status.progress() * 100).toInt(),
                    status.totalDone(), status.totalWanted(),
                    status.downloadPayloadRate(), status.uploadPayloadRate(),
                    status.numPeers(), status.numSeeds(),
                    status.listPeers(), status.listSeeds(),
                    status.connectCandidates(),
                    TorrentLog.host(trackerBridge?.original(status.currentTracker())
                        ?: status.currentTracker())
                )
            )
        }
    }

    /**
     * Hook set into the tracker bridge, paced under one shared key.
     */
    private fun tickDnsLog(line: String) {
        if (pace.due("dns", line, clock())) TorrentLog.event(line)
    }

    /**
     * Runs on the IO dispatcher and only logs the tracker's host; an unparsable URL logs nothing.
     */
    private fun probeTracker(original: String) {
        val host = runCatching { java.net.URI(original).host }.getOrNull() ?: return
        TorrentLog.event("probe ${TorrentLog.host(host)}")
    }

    private fun logAlert(alert: Alert<*>) {
        // Torrent alerts are tagged with the torrent's log id; session alerts have no tag.
        val torrent = if (alert is TorrentAlert) TorrentLog.id(alert.handle().infoHash().toHex().lowercase()) ?: ""
        else ""
        when (alert) {
            is TrackerErrorAlert -> {
                val original =
                    trackerBridge?.original(alert.trackerUrl()) ?: alert.trackerUrl()
                val key = TorrentLog.endpoint(original)
                // The constant signature "same" leaves only time-based pacing per torrent and
                // tracker pair.
                if (pace.due("tracker-error $torrent $key", "same", clock())) {
                    // Address family of the local endpoint, or "?" when it cannot be read.
                    val family = runCatching {
                        if (alert.localEndpoint().address().isV6) "v6" else "v4"
                    }.getOrDefault("?")
                    TorrentLog.event(
                        "$torrent tracker $key failed x${alert.timesInRow()} " +
                            "code=${alert.error().value} via=$family: " +
                            TorrentLog.clean(alert.errorMessage().ifBlank { alert.error().message })
                    )
                    // A probe is launched at most once per endpoint per `probes` interval.
                    if (probes.due("probe $key", "same", clock())) {
                        scope.launch(Dispatchers.IO) { probeTracker(original) }
                    }
                }
            }
            is TrackerWarningAlert ->
                TorrentLog.event(
                    "$torrent tracker ${TorrentLog.endpoint(trackerBridge?.original(alert.trackerUrl())
                        ?: alert.trackerUrl())} warned: " +
                        TorrentLog.clean(alert.warningMessage())
                )
            is TrackerReplyAlert -> {
                val original =
                    trackerBridge?.original(alert.trackerUrl()) ?: alert.trackerUrl()
                val key = TorrentLog.endpoint(original)
                if (pace.due("tracker-reply $torrent $key", "same", clock())) {
                    TorrentLog.event("$torrent tracker $key replied peers=${alert.numPeers()}")
                }
            }
            is MetadataReceivedAlert -> TorrentLog.event("$torrent metadata received")
            is MetadataFailedAlert ->
                TorrentLog.problem("$torrent metadata failed: ${TorrentLog.clean(alert.error.message)}")
            is TorrentErrorAlert ->
                TorrentLog.problem("$torrent torrent error: ${TorrentLog.clean(alert.error().message)}")
            is FileErrorAlert ->
                TorrentLog.problem("$torrent file error: ${TorrentLog.clean(alert.error().message)}")
            is ListenFailedAlert ->
                TorrentLog.problem(
                    "listen failed ${alert.socketType()}: ${TorrentLog.clean(alert.error().message)}"
                )
            is ListenSucceededAlert -> if (pace.due(
                    "listen ${alert.socketType()}", alert.port().toString(), clock()
                )
            ) TorrentLog.event("listening ${alert.socketType()} port=${alert.port()}")
            is DhtBootstrapAlert -> TorrentLog.event("dht bootstrapped")
            else -> {}
        }
    }

    /**
     * Subscribes only to the alert types handled below.
     */
    private val listener = object : AlertListener {
        override fun types() = intArrayOf(
            AlertType.SAVE_RESUME_DATA.swig(), AlertType.SAVE_RESUME_DATA_FAILED.swig(),
            AlertType.TORRENT_REMOVED.swig(), AlertType.TRACKER_ERROR.swig(),
            AlertType.TRACKER_WARNING.swig(), AlertType.TRACKER_REPLY.swig(),
            AlertType.METADATA_RECEIVED.swig(), AlertType.METADATA_FAILED.swig(),
            AlertType.TORRENT_ERROR.swig(), AlertType.FILE_ERROR.swig(),
            AlertType.LISTEN_FAILED.swig(), AlertType.LISTEN_SUCCEEDED.swig(),
            AlertType.DHT_BOOTSTRAP.swig()
        )

        // Touches only the concurrent maps and the volatile owner, then hands the file write to
        // the scope.
        override fun alert(alert: Alert<*>) {
            // Logging is wrapped so a logging failure never keeps a deferred from completing.
            runCatching { logAlert(alert) }
            if (alert is SaveResumeDataFailedAlert) {
                runCatching { alert.handle().infoHash().toHex().lowercase() }.getOrNull()?.let {
                    flushes.remove(it)?.complete(Unit)
                }
                return
            }
            if (alert is TorrentRemovedAlert) {
                runCatching { alert.infoHashes.v1.toHex().lowercase() }.getOrNull()?.let {
                    removals.remove(it)?.complete(Unit)
                }
                return
            }
            if (alert !is SaveResumeDataAlert) return
            // The hash and the serialized resume params are taken together. If either fails, the
            // alert is ignored.
            val (hash, data) = runCatching {
                alert.handle().infoHash().toHex().lowercase() to AddTorrentParams.writeResumeDataBuf(alert.params())
            }.getOrNull() ?: return
            flushes.remove(hash)?.complete(Unit)
            val account = owner ?: return
            // The epoch captured now is what `resumeSaved` must still find, or the data is
            // dropped.
            val epoch = resumeEpoch[hash] ?: 0L
            scope.launch { resumeSaved(account, hash to data, epoch) }
        }
    }

    /**
     * Writes resume data only if the same account is loaded and the hash has not been detached
     * since the alert arrived.
     */
    private suspend fun resumeSaved(account: String, resume: Pair<String, ByteArray>, epoch: Long) {
        stateLock.withLock {
            if (owner != account || (resumeEpoch[resume.first] ?: 0L) != epoch) return
            atomic(resumeFile(resume.first), resume.second)
        }
    }

    /**
     * Not serialized. The preference is saved for future sessions, while the static flag changes
     * the live bridge at once.
     */
    fun setAppDns(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        app.getSharedPreferences("torrent_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("app_dns", enabled).apply()
        // Flip the live resolver and drop cached answers.
        TrackerBridge.useAppDns = enabled
        TrackerDns.forgetAll()
        TorrentLog.event("app dns switched ${if (enabled) "on" else "off"}")
    }

    /**
     * Stores progress, removes the native handle and waits up to five seconds for the removal
     * alert, failing with "torrent_busy" otherwise. After that it raises the epoch so pending
     * resume writes for the old handle are discarded, and forgets the attachment. A timeout leaves
     * the epoch and sets unchanged.
     */
    private suspend fun detach(hash: String) {
        checkpoint(hash)
        handle(hash)?.let { target ->
            val future = kotlinx.coroutines.CompletableDeferred<Unit>()
            removals[hash] = future
            session?.remove(target)
            try {
                // `withTimeoutOrNull` yields null on timeout, which `checkNotNull` turns into the
                // error.
                checkNotNull(withTimeoutOrNull(5_000) { future.await() }) { "torrent_busy" }
            } finally {
                removals.remove(hash)
            }
        }
        // Starts the counter at 1, or adds 1 to it.
        resumeEpoch.merge(hash, 1) { left, right -> left + right }
        attached.remove(hash)
        configured.remove(hash)
    }

    private fun logBridge(line: String) {
        // Pacing ignores everything from " bytes=" or " ms=" on, so lines that differ only in
        // those counts count as repeats.
        if (!pace.due("bridge", line.substringBefore(" bytes=").substringBefore(" ms="), clock()))
            return
        if (line.startsWith("ERR ")) TorrentLog.problem(line.removePrefix("ERR "))
        else TorrentLog.event(line)
    }

    /**
     * Drives one record per tick. Inactive records only have their handle paused. Torrents not yet
     * attached are added from stored metadata, or from the magnet in upload mode. Once metadata is
     * known, setup runs a single time, after which errors, free space, seeding limits and
     * completion are checked.
     */
    private suspend fun update(item: TorrentRecord) {
        val hash = item.hash
        if (item.state !in setOf("metadata", "downloading") && !(item.state == "complete" && item.seeding)) {
            handle(hash)?.pause()
            return
        }
        if (hash !in attached) {
            val root = root(hash)
            val source = metadataFile(hash)
            if (source.exists()) {
                val info = TorrentInfo(source)
                file(info, root)
                // Example: selected "0,2,3" with deleted "2" gives {0,3}; every other file gets
                // `IGNORE`.
                val wanted = TorrentFiles.indexes(item.selected) - TorrentFiles.indexes(item.deleted)
                val priorities = Array(info.numFiles()) {
                    if (it in wanted) Priority.DEFAULT else Priority.IGNORE
                }
                // Added paused; the one-time setup below clears `PAUSED` for downloading records.
                val flags = TorrentFlags.UPDATE_SUBSCRIBE.or_(TorrentFlags.PAUSED)
                    .let {
                        // Private torrents must not use DHT, local discovery or peer exchange.
                        if (!info.isPrivate) it else it.or_(TorrentFlags.DISABLE_DHT)
                            .or_(TorrentFlags.DISABLE_LSD).or_(TorrentFlags.DISABLE_PEX)
                    }
                val resume = resumeFile(hash)
                // `tick` creates the session whenever an active record exists, which is the only
                // way `update` gets past its first check.
                session!!.download(
                    info, root,
                    resume.takeIf(File::exists), priorities, emptyList(), flags
                )
            } else {
                // Upload mode holds off payload downloads until files are selected.
                session!!.download(
                    item.magnet, root, TorrentFlags.UPDATE_SUBSCRIBE.or_(TorrentFlags.UPLOAD_MODE)
                )
                // Route the magnet's trackers through the tracker bridge.
                handle(hash)?.let { target ->
                    val transformed = AddTorrentParams.parseMagnetUri(item.magnet).trackers
                        .map { AnnounceEntry(trackerBridge?.address(it) ?: it) }
                    target.replaceTrackers(transformed)
                }
            }
            attached += hash
        }
        // No valid handle yet means nothing more to do this tick.
        val torrentHandle = handle(hash) ?: return
        // Null for a magnet until its metadata has arrived.
        val info = torrentHandle.torrentFile()
        if (info != null && hash !in configured) {
            file(info, root(hash))
            if (info.isPrivate) {
                torrentHandle.setFlags(
                    TorrentFlags.DISABLE_DHT.or_(TorrentFlags.DISABLE_LSD).or_(TorrentFlags.DISABLE_PEX)
                )
            }
            // Trackers from the stored metadata and from the magnet are joined without duplicates,
            // then each is routed through the bridge when one is running.
            val trackers = buildList {
                metadataFile(hash).takeIf(File::exists)?.let { addAll(originalTrackers(it.readBytes())) }
                addAll(
                    item.magnet.takeIf(String::isNotBlank)?.let {
                        AddTorrentParams.parseMagnetUri(it).trackers
                    }.orEmpty()
                )
            }.distinct()
            torrentHandle.replaceTrackers(
                trackers.map { AnnounceEntry(trackerBridge?.address(it) ?: it) }
            )
            TorrentLog.event(
                "${TorrentLog.id(hash)} trackers " +
                    trackers.map(TorrentLog::endpoint).distinct().joinToString(",").ifEmpty { "none" }
            )
            val wanted = TorrentFiles.indexes(item.selected) - TorrentFiles.indexes(item.deleted)
            torrentHandle.prioritizeFiles(
                Array(info.numFiles()) { if (it in wanted) Priority.DEFAULT else Priority.IGNORE }
            )
            // When metadata first arrives, a magnet's info dict is stored as the metadata file (a
            // .torrent holding only "info"), the handle is paused and resume data saved with the
            // info dict. The name and file list are stored and the record moves to "select" to
            // wait for the user's choice.
            if (item.state == "metadata") {
                if (!metadataFile(hash).exists()) {
                    val section = info.swig().get_info_section()
                    val bytes = ByteArray(section.size().toInt()) { section.at(it.toLong()) }
                    atomic(metadataFile(hash), "d4:info".toByteArray() + bytes + "e".toByteArray())
                }
                torrentHandle.pause()
                torrentHandle.saveResumeData(
                    TorrentHandle.SAVE_INFO_DICT.or_(TorrentHandle.FLUSH_DISK_CACHE)
                )
                put(
                    item.copy(
                        name = info.name(), files = TorrentFiles.encode(file(info, root(hash))),
                        state = "select"
                    )
                )
                configured += hash
                return
            }
            // Clears the upload mode from the magnet add and the paused flag, and takes the
            // torrent out of automatic queue management.
            torrentHandle.unsetFlags(
                TorrentFlags.UPLOAD_MODE.or_(TorrentFlags.AUTO_MANAGED).or_(TorrentFlags.PAUSED)
            )
            torrentHandle.resume()
            torrentHandle.forceReannounce()
            configured += hash
        }
        // A native error throws, which makes `tick` mark the record "error".
        val failure = torrentHandle.status().errorCode().takeIf { it.isError }
        if (failure != null) {
            TorrentLog.problem(
                "${TorrentLog.id(hash)} native error ${failure.value}: " +
                    TorrentLog.clean(failure.message)
            )
            throw IllegalStateException("torrent_native_error")
        }
        // While downloading, less than 256 MiB (268,435,456 bytes) free stops the torrent.
        if (item.state == "downloading" && root(hash).usableSpace < 256L * 1024L * 1024L) {
            throw IllegalStateException("torrent_space")
        }
        val status = torrentHandle.status()
        // Seeding stops at its deadline or once all-time upload reaches twice the selected size.
        // For example, 1.5 GB selected stops at 3 GB uploaded. Capping at half of `Long.MAX_VALUE`
        // keeps the doubling from overflowing.
        if (item.state == "complete" && item.seeding && (
                System.currentTimeMillis() >= item.seedUntil ||
                    status.allTimeUpload() >= 2 * TorrentFiles.decode(item)
                        .filter { it.index in TorrentFiles.indexes(item.selected) }
                        .sumOf { it.size }.coerceAtMost(Long.MAX_VALUE / 2)
            )
        ) {
            torrentHandle.pause()
            put(item.copy(seeding = false))
            return
        }
        if (info == null) return
        val active = checkNotNull(
            torrentHandle.fileProgress(TorrentHandle.PIECE_GRANULARITY)
        )
        val deleted = TorrentFiles.indexes(item.deleted)
        val files = file(info, root(hash)).map {
            // Native byte counts are capped at the file size, and files without a count read 0.
            it.copy(downloaded = active.getOrElse(it.index) { 0 }.coerceAtMost(it.size), deleted = it.index in deleted)
        }
        val selected = TorrentFiles.indexes(item.selected)
        val selectedFiles = files.filter { it.index in selected && !it.deleted }
        if (selectedFiles.isEmpty()) return
        // Completion waits until every selected, undeleted file reports ready.
        if (selectedFiles.any { !it.ready }) return
        // Runs once per completion: stores the file list, pauses unless seeding, saves resume
        // data, and queues a notice keyed by the hash.
        if (status.isFinished && item.state != "complete") {
            put(item.copy(files = TorrentFiles.encode(files), state = "complete"))
            if (!item.seeding) torrentHandle.pause()
            torrentHandle.saveResumeData(TorrentHandle.SAVE_INFO_DICT.or_(TorrentHandle.FLUSH_DISK_CACHE))
            NoticeOutbox.record(
                ctx,
                "torrent:$hash:complete",
                "downloads",
                ctx.getString(R.string.mobile_torrentTitle),
                ctx.getString(R.string.mobile_torrentFinished),
                owner
            )
        }
    }

    /**
     * Runs the block on the engine thread. Helpers such as `put` and `deleteFilesLocked` assume
     * they are already on it.
     */
    private suspend fun <T> serialized(block: suspend () -> T): T = withContext(dispatcher) { block() }

    /**
     * Copies native per-file byte counts into the stored file list, keeping the old value for
     * files the native side does not report. It does nothing when there is no record, no handle,
     * or the query fails.
     */
    private suspend fun checkpoint(hash: String) {
        val item = records[hash] ?: return
        val native = handle(hash) ?: return
        val active = runCatching { native.fileProgress(TorrentHandle.PIECE_GRANULARITY) }.getOrNull() ?: return
        val updated = TorrentFiles.decode(item).map { file ->
            file.copy(downloaded = active.getOrElse(file.index) { file.downloaded }.coerceAtMost(file.size))
        }
        put(item.copy(files = TorrentFiles.encode(updated)))
    }

    /**
     * Rejects symlink entries and any path segment starting with ".source" or ".resume", so a
     * torrent cannot collide with the engine's own files in the same root.
     */
    private fun file(info: TorrentInfo, root: File): List<TorrentFile> =
        (0 until info.numFiles()).map {
            val path = info.files().filePath(it)
            TorrentFiles.resolve(root, path)
            require(!info.files().fileFlags(it).and_(FileStorage.FLAG_SYMLINK).non_zero()) { "torrent_path" }
            require(path.split('/').none { it.startsWith(".source") || it.startsWith(".resume") }) {
                "torrent_path"
            }
            TorrentFile(it, path, info.files().fileSize(it))
        }

    /**
     * Null when there is no session, the hash is not in it, or the handle is no longer valid.
     */
    private fun handle(hash: String) =
        session?.find(Sha1Hash.parseHex(hash))?.takeIf(TorrentHandle::isValid)

    /**
     * Logs state transitions, then writes the database before the map. A failed write leaves the
     * in-memory record as it was.
     */
    private suspend fun put(item: TorrentRecord) {
        val old = records[item.hash]?.state
        if (old != item.state) {
            TorrentLog.event("${TorrentLog.id(item.hash)} state ${old ?: "new"} -> ${item.state}")
        }
        TorrentDatabase.get(ctx).torrents().put(item)
        records[item.hash] = item
    }

    /**
     * Newest first by `addedAt`. A file reads 0 bytes when it is missing on disk or deleted;
     * otherwise it takes the live native count or the stored one. Progress is downloaded over size
     * for selected, undeleted files; for example 50 of 100 and 150 of 300 bytes gives 200/400 =
     * 0.5.
     */
    private fun snapshots() {
        _items.value = records.values.sortedByDescending { it.addedAt }.map { item ->
            val native = handle(item.hash)
            val nativeStatus = native?.status()
            val active = native?.fileProgress(TorrentHandle.PIECE_GRANULARITY)
            val files = TorrentFiles.decode(item).map { file ->
                file.copy(
                    downloaded = if (!TorrentFiles.resolve(root(item.hash), file.path).exists() || file.deleted) {
                        0
                    } else {
                        active?.getOrNull(file.index)?.coerceAtMost(file.size) ?: file.downloaded
                    }
                )
            }
            val wanted = files.filter {
                it.index in TorrentFiles.indexes(item.selected) && !it.deleted
            }
            val total = wanted.sumOf { it.size }
            val progress = if (total <= 0) 0f else wanted.sumOf { it.downloaded }.toFloat() / total
            TorrentSnapshot(
                record = item, files = files, progress = progress,
                downRate = nativeStatus?.downloadPayloadRate() ?: 0,
                upRate = nativeStatus?.uploadPayloadRate() ?: 0,
                peers = nativeStatus?.numPeers() ?: 0,
                error = problems[item.hash]
                    ?: if (item.state in setOf("metadata", "downloading") && !networkAllowed()) "torrent_wifi" else null
            )
        }
    }

    /**
     * The loaded owner must still be the signed-in user, so calls made after an account switch
     * fail with "torrent_account" until `load` runs.
     */
    private fun checkOwner() = check(owner != null && owner == RenvaTiaAuth.userId(ctx)) { "torrent_account" }

    /**
     * Each account and hash gets its own directory under the app's files directory. It is created
     * on every call, so callers can rely on it existing.
     */
    private fun root(hash: String): File {
        val current = owner ?: throw IllegalStateException("torrent_account")
        return File(ctx.filesDir, "torrent/${TorrentFiles.ownerKey(current)}/${TorrentFiles.safeHash(hash)}")
            .apply(File::mkdirs)
    }

    /**
     * Kept inside the download root next to the payload, which is why `file` refuses torrent paths
     * starting with ".source".
     */
    private fun metadataFile(hash: String) = File(root(hash), ".source.torrent")

    /**
     * Written by `resumeSaved` and passed to the session on the next attach from stored metadata.
     */
    private fun resumeFile(hash: String) = File(root(hash), ".resume")

    /**
     * Reads "announce" and every tier of "announce-list" from bencoded metadata and keeps only
     * http, https and udp URLs. Any decode failure yields an empty list.
     */
    private fun originalTrackers(bytes: ByteArray): List<String> = runCatching {
        val root = Entry.bdecode(bytes).dictionary()
        buildList {
            root["announce"]?.let { add(it.string()) }
            root["announce-list"]?.list()?.forEach { tier ->
                tier.list().forEach { add(it.string()) }
            }
        }.distinct().filter { it.startsWith("https://") || it.startsWith("http://") || it.startsWith("udp://") }
    }.getOrDefault(emptyList())

    /**
     * `AtomicFile` replaces the target only in `finishWrite`. On failure `failWrite` drops the
     * partial data, so the previous resume file stays intact.
     */
    private fun atomic(file: File, bytes: ByteArray) {
        val out = AtomicFile(file)
        val stream = out.startWrite()
        try {
            stream.write(bytes)
            out.finishWrite(stream)
        } catch (error: Exception) {
            out.failWrite(stream)
            throw error
        }
    }
}
