/*
 * Wraps an object that lives in the Go runtime: the instance keeps only the refnum naming that
 * object, and each native method is resolved on the Go side through it. Loading this class first
 * loads Routing, whose initializer sets up the bridge, so no native call here runs before that
 * setup.
 */
package com.obveria.routing.routing;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    
    static {
        // Calling the empty touch method only forces Routing's static initializer, which runs
        // Seq.touch and _init.
        Routing.touch();
    }
    
    public final int refnum;
    
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Engine(SocketProtector protector, int tunFd, String configJSON, String sessionDir, String initialNetworkJSON) {
        // The native constructor returns the refnum of the new Go object; tracking it binds that
        // object's lifetime to this Java wrapper.
        this.refnum = __NewEngine(protector, tunFd, configJSON, sessionDir, initialNetworkJSON);
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Used when the Go side hands back an existing object by its refnum.
     */
    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    // Native method declarations:
    private static native int __NewEngine(SocketProtector protector, int tunFd, String configJSON, String sessionDir, String initialNetworkJSON);
    
    public native void onNetworkChanged(String networkJSON) throws Exception;
    public native boolean probeVPN(int timeoutMs);
    public native void close() throws Exception;
    public native String status();
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{});
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }
}
