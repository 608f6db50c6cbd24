/*
 * Static entry point to the Go routing code. Loading the class runs Seq.touch and _init once. Its
 * native methods then build engines and handle key material. proxySocketProtector lets a
 * SocketProtector built on the Go side act as a Java SocketProtector.
 */
package com.obveria.routing.routing;

import go.Seq;

public abstract class Routing {
    
    static {
        Seq.touch();
        _init();
    }
    
    private Routing() {} // uninstantiable
    
    /**
     * Empty on purpose: calling it only forces this class's static initializer.
     */
    public static void touch() {}

    private static native void _init();
    
    public static native Engine newEngine(SocketProtector protector, int tunFd, String configJSON, String sessionDir, String initialNetworkJSON) throws Exception;
    public static native byte[] generatePrivateKey() throws Exception;
    public static native String publicKey(byte[] privateKey) throws Exception;
    
    /**
     * Holds the refnum of a Go-side SocketProtector and forwards protect to it natively.
     */
    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        public final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxySocketProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native boolean protect(int fd);
    }
}
