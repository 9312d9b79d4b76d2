/* Stand-in for libtorrent4j's ErrorCode (see stubs/torrent/README.md): a failed fetch of the swarm. */
package org.libtorrent4j;

public final class ErrorCode {
    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public boolean isError() { return value != 0; }

    public int getValue() { return value; }

    public String getMessage() { return message; }
}
