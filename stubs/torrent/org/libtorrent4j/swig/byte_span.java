/* Stand-in for libtorrent4j's byte span (see stubs/torrent/README.md): a read-only view of bytes. */
package org.libtorrent4j.swig;

public class byte_span {
    private final byte[] bytes;

    public byte_span(byte[] bytes) { this.bytes = bytes; }

    public long size() { return bytes.length; }

    public byte at(long i) { return bytes[(int) i]; }
}
