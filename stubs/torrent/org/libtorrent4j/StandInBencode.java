/*
 * Part of the libtorrent4j stand-in (see stubs/torrent/README.md): reads bencoded data (dictionaries
 * as ordered maps of text keys, lists, integers as Long, strings as byte[]) and remembers where the
 * top-level "info" value lies, whose SHA-1 is the torrent's info hash.
 */
package org.libtorrent4j;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the whole buffer at once into Java values and, unlike libtorrent's bdecode, sets no
 * nesting depth limit; depth here only picks out the top-level info value.
 */
final class StandInBencode {
    private final byte[] data;
    private int at;
    int infoStart = -1;
    int infoEnd = -1;

    private StandInBencode(byte[] data) { this.data = data; }

    static StandInBencode read(byte[] data) { return new StandInBencode(data); }

    Object value() {
        Object v = next(0);
        if (at != data.length) throw new IllegalArgumentException("bencode: trailing data");
        return v;
    }

    private Object next(int depth) {
        if (at >= data.length) throw new IllegalArgumentException("bencode: truncated");
        byte b = data[at];
        if (b == 'i') {
            int end = indexOf('e', at);
            long n = Long.parseLong(new String(data, at + 1, end - at - 1, StandardCharsets.US_ASCII));
            at = end + 1;
            return n;
        }
        if (b == 'l') {
            at++;
            List<Object> list = new ArrayList<>();
            while (data[at] != 'e') list.add(next(depth + 1));
            at++;
            return list;
        }
        if (b == 'd') {
            at++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (data[at] != 'e') {
                String key = new String((byte[]) next(depth + 1), StandardCharsets.UTF_8);
                // Taken after the key is read, so infoStart to infoEnd covers just the info
                // value's bytes, ready to hash.
                int start = at;
                map.put(key, next(depth + 1));
                if (depth == 0 && key.equals("info")) { infoStart = start; infoEnd = at; }
            }
            at++;
            return map;
        }
        if (b >= '0' && b <= '9') {
            int colon = indexOf(':', at);
            int len = Integer.parseInt(new String(data, at, colon - at, StandardCharsets.US_ASCII));
            if (len < 0 || colon + 1 + len > data.length) throw new IllegalArgumentException("bencode: bad length");
            byte[] s = new byte[len];
            System.arraycopy(data, colon + 1, s, 0, len);
            at = colon + 1 + len;
            return s;
        }
        throw new IllegalArgumentException("bencode: bad byte " + b);
    }

    private int indexOf(char c, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == c) return i;
        throw new IllegalArgumentException("bencode: truncated");
    }

    static String text(Object o) { return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : String.valueOf(o); }
}
