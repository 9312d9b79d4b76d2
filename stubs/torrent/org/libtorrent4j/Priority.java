/* Stand-in for libtorrent4j's Priority (see stubs/torrent/README.md): skip a file or fetch it. */
package org.libtorrent4j;

public enum Priority { IGNORE, DEFAULT }
