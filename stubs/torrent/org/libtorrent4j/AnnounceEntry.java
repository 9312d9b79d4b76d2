/* Stand-in for libtorrent4j's AnnounceEntry (see stubs/torrent/README.md): a tracker address. */
package org.libtorrent4j;

public final class AnnounceEntry {
    private final String url;

    public AnnounceEntry(String url) { this.url = url; }

    public String url() { return url; }
}
