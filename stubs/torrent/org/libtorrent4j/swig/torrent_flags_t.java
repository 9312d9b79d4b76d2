/* Stand-in for libtorrent4j's flag type (see stubs/torrent/README.md): a plain bit set. */
package org.libtorrent4j.swig;

public class torrent_flags_t {
    final long bits;

    public torrent_flags_t(long bits) { this.bits = bits; }

    public torrent_flags_t or_(torrent_flags_t other) { return new torrent_flags_t(bits | other.bits); }

    public torrent_flags_t and_(torrent_flags_t other) { return new torrent_flags_t(bits & other.bits); }

    public boolean non_zero() { return bits != 0; }
}
