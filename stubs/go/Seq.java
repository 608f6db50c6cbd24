/*
 * Stand-in for gomobile's Java runtime (go.Seq), which normally loads the native Go library and
 * keeps Java proxies of Go objects alive by reference number. Only the members that Routing and
 * Engine call are here; the routing engine itself is stood in for by the Robolectric shadows in
 * stubs/com/obveria/stubs.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /** A Java object that stands for a Go object with the given reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Object> tracked = new ConcurrentHashMap<>();

    private Seq() {}

    /** Forces this class's initialization; there is no native library to load here. */
    public static void touch() {}

    /** Records the proxy that now stands for the Go object refnum. */
    public static void trackGoRef(int refnum, Object proxy) {
        tracked.put(refnum, proxy);
    }

    /** Keeps the proxy of a Go object refnum that is handed across the bridge. */
    public static void incGoRef(int refnum, Object proxy) {
        tracked.putIfAbsent(refnum, proxy);
    }
}
