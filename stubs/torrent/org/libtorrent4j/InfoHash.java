/* Stand-in for libtorrent4j's InfoHash (see stubs/torrent/README.md): the v1 hash only. */
package org.libtorrent4j;

public class InfoHash {
    private final Sha1Hash v1;

    InfoHash(Sha1Hash v1) { this.v1 = v1; }

    public Sha1Hash getV1() { return v1; }
}
