/* Stand-in for libtorrent4j's file flag type (see stubs/torrent/README.md): a plain bit set. */
package org.libtorrent4j.swig;

public class file_flags_t {
    final long bits;

    public file_flags_t(long bits) { this.bits = bits; }

    public file_flags_t and_(file_flags_t other) { return new file_flags_t(bits & other.bits); }

    public boolean non_zero() { return bits != 0; }
}
