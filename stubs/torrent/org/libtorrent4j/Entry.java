/* Stand-in for libtorrent4j's Entry (see stubs/torrent/README.md): a decoded bencoded value. */
package org.libtorrent4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps Java values, not a native entry; dictionary() and list() make new wrappers each call.
 */
public final class Entry {
    private final Object value;

    Entry(Object value) { this.value = value; }

    public static Entry bdecode(byte[] data) { return new Entry(StandInBencode.read(data).value()); }

    @SuppressWarnings("unchecked")
    public Map<String, Entry> dictionary() {
        Map<String, Entry> out = new LinkedHashMap<>();
        ((Map<String, Object>) value).forEach((k, v) -> out.put(k, new Entry(v)));
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        for (Object v : (List<Object>) value) out.add(new Entry(v));
        return out;
    }

    public String string() { return StandInBencode.text(value); }
}
