/*
 * Derives library views of a torrent from its record's JSON strings and writes updates back. It
 * covers filter matching over media files, subtitle companions and how many bytes a deletion
 * frees, per-file watch progress, saved flags, and keep plans with their upload parts. Readers
 * parse watchJson, libraryJson or keepJson fresh on every call. Writers return a new JSON string
 * with one file's key replaced and other keys left as they were, and the caller must store that
 * string. Files are keyed by their index written as a decimal string.
 */
package app.renvatia.torrent

import org.json.JSONArray
import org.json.JSONObject

internal object TorrentLibraryState {
    fun matches(
        filter: TorrentFilter,
        snapshot: TorrentSnapshot,
    ): Boolean {
        // Only video or audio files count here, so subtitles and other files never make a torrent
        // match READY, WATCHED or SAVED.
        val media = snapshot.files.filter { it.video || it.audio }
        return when (filter) {
            TorrentFilter.ALL -> true
            // Because && binds tighter than ||, a torrent in "metadata" state always matches,
            // while "downloading" matches only when some media file is neither deleted nor ready.
            TorrentFilter.DOWNLOADING -> snapshot.record.state in setOf("metadata", "downloading") &&
                media.any { !it.deleted && !it.ready } ||
                snapshot.record.state == "metadata"
            TorrentFilter.READY -> media.isNotEmpty() && media.any { it.ready }
            TorrentFilter.WATCHED -> media.isNotEmpty() && media.any {
                watch(snapshot.record, it.index).watched
            }
            TorrentFilter.SAVED -> media.isNotEmpty() && media.any {
                saved(snapshot.record, it.index)
            }
        }
    }

    fun matchesSubtitle(video: TorrentFile, sub: TorrentFile): Boolean {
        // A subtitle matches when its path without extension equals the video's, or when it
        // extends the video stem with a dot, e.g. "Film.mkv" links "Film.srt" and "Film.en.srt".
        val stem = video.path.substringBeforeLast('.')
        return sub.path.substringBeforeLast('.') == stem || sub.path.startsWith("$stem.")
    }

    fun companions(files: List<TorrentFile>, chosen: Set<Int>): Set<Int> {
        // Subtitles are pulled in only through chosen video files; chosen indices that are not
        // videos stay in the result but link nothing.
        val linked = files
            .filter { it.subtitle && !it.deleted && files.any { video -> video.video && chosen.contains(video.index) && matchesSubtitle(video, it) } }
            .map { it.index }
        return chosen + linked
    }

    fun bytesToDelete(
        files: List<TorrentFile>,
        selected: Set<Int>,
    ): Long = files.filter { companions(files, selected).contains(it.index) && !it.deleted }
        .fold(0L) { total, file -> Math.addExact(total, file.downloaded.coerceIn(0L, file.size)) }

    /**
     * A missing or non-object entry yields a default TorrentWatch, and negative stored values read
     * as zero.
     */
    fun watch(record: TorrentRecord, file: Int): TorrentWatch = JSONObject(record.watchJson)
        .optJSONObject(file.toString())?.let {
            TorrentWatch(
                it.optLong("position").coerceAtLeast(0L),
                it.optLong("duration").coerceAtLeast(0L),
                it.optBoolean("watched"),
            )
        } ?: TorrentWatch()

    fun progress(
        record: TorrentRecord,
        file: Int,
        position: Long,
        duration: Long,
        complete: Boolean = false,
    ): String {
        val old = watch(record, file)
        val safePosition = position.coerceAtLeast(0L)
        val safeDuration = duration.coerceAtLeast(0L)
        // The last 5% of the duration, capped at 30 seconds, counts as finished.
        val threshold = if (safeDuration > 0) {
            minOf(30_000L, safeDuration / 20)
        } else {
            0L
        }
        // The watched flag is sticky: once true, it stays true even when a later position is
        // earlier.
        val watched = complete || old.watched ||
            (safeDuration > 0 && safePosition >= safeDuration - threshold)
        // Position resets to 0 only when this update reaches the end or complete is passed, so
        // rewatching a finished file still keeps its new position.
        val rewound = watched && (complete ||
            (safeDuration > 0 && safePosition >= safeDuration - threshold))
        val next = if (rewound) 0L else safePosition
        return JSONObject(record.watchJson)
            .put(
                file.toString(),
                JSONObject()
                    .put("position", next)
                    .put("duration", if (safeDuration > 0) safeDuration else old.durationMs)
                    .put("watched", watched),
            ).toString()
    }

    /** Whether the file was watched to the end. */
    fun finished(record: TorrentRecord, file: Int): Boolean = watch(record, file).watched

    /**
     * Whether a file may be deleted after this position update: only when the caller asked for it
     * and the position reached the end, by the same 5 % (at most 30 seconds) that counts as
     * watched in [progress].
     */
    fun canDeleteFinished(deleteFinished: Boolean, position: Long, duration: Long): Boolean =
        deleteFinished && duration > 0 && position >= duration - minOf(30_000L, duration / 20)

    fun saved(record: TorrentRecord, file: Int): Boolean =
        JSONObject(record.libraryJson).optString(file.toString()).isNotBlank()

    fun plans(record: TorrentRecord): Map<Int, TorrentKeepPlan> = JSONObject(record.keepJson)
        .let { root -> root.keys().asSequence().mapNotNull { key -> parsePlan(root, key) }.toMap() }

    private fun parsePlan(root: JSONObject, key: String): Pair<Int, TorrentKeepPlan>? {
        // Keys that are not integers, or that do not hold objects, are skipped; a malformed part
        // makes getInt, getLong or getString throw JSONException.
        val file = key.toIntOrNull() ?: return null
        val entry = root.optJSONObject(key) ?: return null
        val array = entry.optJSONArray("parts") ?: JSONArray()
        val parts = (0 until array.length()).map { index ->
            val part = array.getJSONObject(index)
            TorrentKeepPart(
                index = part.getInt("index"),
                jobId = part.getLong("job"),
                uri = part.getString("uri"),
                fileId = part.optString("file").takeIf(String::isNotBlank),
            )
        }
        return file to TorrentKeepPlan(entry.optBoolean("ready"), parts)
    }

    fun plan(record: TorrentRecord, file: Int, plan: TorrentKeepPlan?): String {
        val root = JSONObject(record.keepJson)
        val key = file.toString()
        // A null plan removes the file's entry entirely.
        if (plan == null) root.remove(key) else root.put(key, JSONObject()
            .put("ready", plan.ready)
            .put("parts", JSONArray(plan.parts.map { part ->
                JSONObject()
                    .put("index", part.index)
                    .put("job", part.jobId)
                    .put("uri", part.uri)
                    .apply { part.fileId?.let { put("file", it) } }
            })))
        return root.toString()
    }

    fun receipts(
        owner: String,
        plan: TorrentKeepPlan,
        receipts: List<TorrentUploadReceipt>,
    ): Map<Int, String>? {
        // Returns null when the plan is not ready, has no parts, or repeats a part index, since
        // associate would otherwise merge duplicates.
        if (!plan.ready || plan.parts.isEmpty()) return null
        if (plan.parts.map { it.index }.distinct().size != plan.parts.size) return null
        return plan.parts.associate { part ->
            val stored = part.fileId?.takeIf(String::isNotBlank)
            if (stored != null) return@associate part.index to stored
            // Without a stored id, a part needs a done receipt from the same owner with matching
            // job id and uri and a non-blank file id; the bare return null exits receipts, so one
            // unresolved part nulls the whole map.
            part.index to (receipts.firstOrNull {
                it.owner == owner && it.id == part.jobId &&
                    it.uri == part.uri && it.done && !it.fileId.isNullOrBlank()
            }?.fileId ?: return null)
        }
    }
}
