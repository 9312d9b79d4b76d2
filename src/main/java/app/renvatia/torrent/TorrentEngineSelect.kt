/*
 * Checks a chosen index set against the torrent's decoded files and the free space, then stores it
 * sorted and marks the record downloading.
 */
package app.renvatia.torrent

// Commits the file selection: every chosen index must name a present file, and
// the free space must exceed the selected bytes by a 256 MiB margin.
private suspend fun TorrentEngine.selectTorrentFiles(hash: String, chosen: Set<Int>) {
    checkOwner()
    val record = records.getValue(hash)
    val files = TorrentFiles.decode(record)
    // An empty set fails with the same torrent_select message as an unknown index.
    if (chosen.isEmpty()) throw IllegalArgumentException("torrent_select")
    chosen.forEach { index ->
        if (files.isEmpty() || files.none { it.index == index && !it.deleted }) {
            throw IllegalArgumentException("torrent_select")
        }
    }
    val available = root(hash).usableSpace
    val selectedBytes = TorrentFiles.selectedBytes(files, chosen)
    TorrentLog.event("${TorrentLog.id(hash)} chose ${chosen.size}/${files.size} files ${TorrentLog.size(selectedBytes)}, " +
        "free ${TorrentLog.size(available)}")
    // Example: 1 GiB selected needs more than 1.25 GiB free, and exactly 1.25 GiB is rejected.
    if (available <= selectedBytes + 268435456L) throw IllegalArgumentException("torrent_space")
    put(record.copy(
        selectedFiles = chosen.sorted().joinToString(","),
        transferState = "downloading"))
    // Any problem and configured entries for this hash are dropped before snapshots() runs.
    problems.remove(hash)
    configured.remove(hash)
    snapshots()
}
