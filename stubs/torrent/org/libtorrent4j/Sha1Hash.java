/* Stand-in for libtorrent4j's Sha1Hash (see stubs/torrent/README.md): 20 bytes shown as hex. */
package org.libtorrent4j;

import java.util.Arrays;

/**
 * Holds the 20 bytes in a Java array, not a native sha1_hash; parseHex takes exactly 40 hex
 * digits.
 */
public final class Sha1Hash {
    final byte[] bytes;

    Sha1Hash(byte[] bytes) { this.bytes = bytes; }

    public static Sha1Hash parseHex(String hex) {
        if (hex.length() != 40) throw new IllegalArgumentException("sha1 hex");
        byte[] b = new byte[20];
        for (int i = 0; i < 20; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new Sha1Hash(b);
    }

    public String toHex() {
        StringBuilder s = new StringBuilder();
        for (byte x : bytes) s.append(String.format("%02x", x));
        return s.toString();
    }

    public boolean isAllZeros() {
        for (byte x : bytes) if (x != 0) return false;
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes); }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }
}
