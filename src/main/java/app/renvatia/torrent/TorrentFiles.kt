/*
 * Helpers for a torrent record's files: the index lists stored as comma-joined text, the file
 * list stored as JSON, safe paths under the download root, the per-account directory key and the
 * free space a download needs.
 */
package app.renvatia.torrent

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object TorrentFiles {
    /** Space kept free beyond a download's own bytes: 256 MiB. */
    private const val MARGIN = 256L * 1024 * 1024

    /** "0,2" → {0, 2}; blank or unparsable parts are skipped. */
    fun indexes(text: String): Set<Int> =
        text.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()

    /** The record's files, each marked deleted when its index is in the record's deleted list. */
    fun decode(record: TorrentRecord): List<TorrentFile> {
        val deleted = indexes(record.deleted)
        val array = JSONArray(record.files)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val index = o.getInt("index")
            TorrentFile(index, o.getString("path"), o.getLong("size"), o.optLong("downloaded"), index in deleted)
        }
    }

    fun encode(files: List<TorrentFile>): String = JSONArray(files.map {
        JSONObject().put("index", it.index).put("path", it.path).put("size", it.size).put("downloaded", it.downloaded)
    }).toString()

    /** [path] under [root]; a path that leaves the root (absolute, or through "..") is refused. */
    fun resolve(root: File, path: String): File {
        val base = root.canonicalFile
        val target = File(base, path).canonicalFile
        require(!File(path).isAbsolute && target.path.startsWith(base.path + File.separator)) { "torrent_path" }
        return target
    }

    /** Free bytes needed to fetch [bytes] of which [downloaded] are already on disk, plus the margin. */
    fun required(bytes: Long, downloaded: Long = 0): Long = (bytes - downloaded).coerceAtLeast(0) + MARGIN

    /** Bytes on disk for the files that are not deleted. */
    fun downloaded(record: TorrentRecord): Long = decode(record).filter { !it.deleted }.sumOf { it.downloaded }

    /** [json] with file [index] marked saved in the library under [key]. */
    fun saved(json: String, index: Int, key: String): String = JSONObject(json).put(index.toString(), key).toString()

    /** A name fit for the library: no path or control characters, single spaces, at most 160 characters. */
    fun cleanName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ").replace(Regex("\\s+"), " ").trim().take(160)

    /** A release name read as a title: dots and underscores as spaces, cut before the first quality tag. */
    fun suggestName(original: String): String {
        val words = original.replace('.', ' ').replace('_', ' ').split(' ').filter(String::isNotBlank)
        val end = words.indexOfFirst { it.lowercase().matches(Regex("\\d{3,4}p|x26[45]|h26[45]|hevc|bluray|brrip|web(-?dl|rip)?|hdtv|dvdrip|\\[.*")) }
        return cleanName(words.take(if (end > 0) end else words.size).joinToString(" "))
    }

    /** A directory name for an account: the SHA-256 of its id in hex, so any id is a safe name. */
    fun ownerKey(owner: String): String =
        MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The info hash as a directory name; only 40 lowercase hex characters pass. */
    fun safeHash(hash: String): String {
        require(hash.matches(Regex("[0-9a-f]{40}"))) { "torrent_invalid" }
        return hash
    }
}
