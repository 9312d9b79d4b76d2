/* Stand-in for libtorrent4j's resume-data flag type (see stubs/torrent/README.md): a plain bit set. */
package org.libtorrent4j.swig;

public class resume_data_flags_t {
    final long bits;

    public resume_data_flags_t(long bits) { this.bits = bits; }

    public resume_data_flags_t or_(resume_data_flags_t other) { return new resume_data_flags_t(bits | other.bits); }
}
