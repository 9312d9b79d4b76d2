/* Stand-in for libtorrent4j's TorrentRemovedAlert (see stubs/torrent/README.md): a handle was removed. */
package org.libtorrent4j.alerts;

import org.libtorrent4j.InfoHash;

@SuppressWarnings("rawtypes")
public final class TorrentRemovedAlert implements Alert {
    private final InfoHash hashes;

    public TorrentRemovedAlert(InfoHash hashes) { this.hashes = hashes; }

    public InfoHash getInfoHashes() { return hashes; }

    /**
     * Swig object, type and category are null here; libtorrent4j's alert returns real ones.
     */
    @Override public org.libtorrent4j.swig.alert swig() { return null; }

    @Override public long timestamp() { return System.currentTimeMillis(); }

    @Override public AlertType type() { return null; }

    @Override public String what() { return "torrent_removed"; }

    @Override public String message() { return "torrent removed"; }

    @Override public org.libtorrent4j.swig.alert_category_t category() { return null; }
}
