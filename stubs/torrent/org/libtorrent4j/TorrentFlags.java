/* Stand-in for libtorrent4j's TorrentFlags (see stubs/torrent/README.md): the flags the app names. */
package org.libtorrent4j;

import org.libtorrent4j.swig.torrent_flags_t;

/**
 * Only the flags named here exist, each a plain long bit wrapped in torrent_flags_t rather than a
 * native flag.
 */
public final class TorrentFlags {
    public static final torrent_flags_t UPLOAD_MODE = new torrent_flags_t(1 << 2);
    public static final torrent_flags_t PAUSED = new torrent_flags_t(1 << 5);
    public static final torrent_flags_t AUTO_MANAGED = new torrent_flags_t(1 << 6);
    public static final torrent_flags_t UPDATE_SUBSCRIBE = new torrent_flags_t(1 << 15);
    public static final torrent_flags_t DISABLE_DHT = new torrent_flags_t(1 << 19);
    public static final torrent_flags_t DISABLE_LSD = new torrent_flags_t(1 << 20);
    public static final torrent_flags_t DISABLE_PEX = new torrent_flags_t(1 << 21);

    static boolean has(torrent_flags_t flags, torrent_flags_t flag) { return flags.and_(flag).non_zero(); }
}
