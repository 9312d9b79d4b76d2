/*
 * Stand-in for libtorrent4j's AddTorrentParams (see stubs/torrent/README.md): reads a magnet link's
 * info hash (xt=urn:btih: in hex or base32), name (dn) and trackers (tr).
 */
package org.libtorrent4j;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AddTorrentParams {
    private final InfoHash hashes;
    private final String name;
    private final List<String> trackers;

    private AddTorrentParams(InfoHash hashes, String name, List<String> trackers) {
        this.hashes = hashes;
        this.name = name;
        this.trackers = trackers;
    }

    public static AddTorrentParams parseMagnetUri(String uri) {
        if (!uri.startsWith("magnet:?")) throw new IllegalArgumentException("invalid magnet");
        byte[] hash = new byte[20];
        String name = "";
        List<String> trackers = new ArrayList<>();
        for (String part : uri.substring(8).split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq);
            String value = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            // Only urn:btih is read; libtorrent also accepts v2 urn:btmh hashes and keys such as
            // x.pe peers and ws web seeds, which are skipped here.
            if (key.equals("xt") && value.startsWith("urn:btih:")) hash = hashBytes(value.substring(9));
            else if (key.equals("dn")) name = value;
            else if (key.equals("tr") || key.matches("tr\\.\\d+")) trackers.add(value);
        }
        return new AddTorrentParams(new InfoHash(new Sha1Hash(hash)), name, trackers);
    }

    private static byte[] hashBytes(String text) {
        if (text.length() == 40) return Sha1Hash.parseHex(text.toLowerCase()).bytes;
        if (text.length() != 32) throw new IllegalArgumentException("invalid magnet");
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        byte[] out = new byte[20];
        long buffer = 0;
        int bits = 0, n = 0;
        for (char c : text.toUpperCase().toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("invalid magnet");
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { out[n++] = (byte) (buffer >> (bits - 8)); bits -= 8; }
        }
        return out;
    }

    public InfoHash getInfoHashes() { return hashes; }

    public String getName() { return name; }

    public List<String> getTrackers() { return trackers; }

    /**
     * Always empty here, not libtorrent's bencoded resume data.
     */
    public static byte[] writeResumeDataBuf(AddTorrentParams params) { return new byte[0]; }
}
