/* Stand-in for libtorrent4j's native torrent info (see stubs/torrent/README.md): only its info section. */
package org.libtorrent4j.swig;

public class torrent_info {
    private final byte[] info;

    public torrent_info(byte[] info) { this.info = info; }

    public byte_span get_info_section() { return new byte_span(info); }
}
