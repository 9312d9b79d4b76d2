/* Stand-in for libtorrent4j's SessionParams (see stubs/torrent/README.md). */
package org.libtorrent4j;

public final class SessionParams {
    public SessionParams(SettingsPack pack) { }
}
