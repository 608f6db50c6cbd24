/*
 * Stand-in for the native routing engine behind the gomobile class Engine, which can't run here: a
 * Robolectric shadow, listed in robolectric.properties. An engine keeps the config it was given;
 * probeVPN opens a TCP connection to the transport's server, and status() reports the policy's
 * generation and mode, the transport and what the probes saw. It routes no packets.
 */
package com.obveria.stubs;

import com.obveria.routing.routing.Engine;
import com.obveria.routing.routing.SocketProtector;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Engine.class, isInAndroidSdk = false)
public class ShadowEngine {
    private static final class State {
        final JSONObject config;
        String network;
        boolean ready;

        State(JSONObject config, String network) {
            this.config = config;
            this.network = network;
        }
    }

    private static final AtomicInteger nextRefnum = new AtomicInteger(1);
    private static final Map<Integer, State> engines = new ConcurrentHashMap<>();

    @RealObject
    private Engine engine;

    @Implementation
    protected static int __NewEngine(SocketProtector protector, int tunFd, String configJSON, String sessionDir,
                                     String initialNetworkJSON) throws Exception {
        int refnum = nextRefnum.getAndIncrement();
        engines.put(refnum, new State(new JSONObject(configJSON), initialNetworkJSON));
        return refnum;
    }

    @Implementation
    protected void onNetworkChanged(String networkJSON) throws Exception {
        state().network = networkJSON;
    }

    /** True when the transport's server accepts a TCP connection within the timeout. */
    @Implementation
    protected boolean probeVPN(int timeoutMs) {
        State state = state();
        JSONObject config = state.config;
        JSONObject server = config.optJSONObject("vless");
        String host = server != null ? server.optString("serverAddress") : config.optJSONObject("profile").optString("endpointAddress");
        int port = server != null ? server.optInt("serverPort") : config.optJSONObject("profile").optInt("endpointPort");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            state.ready = true;
        } catch (IOException | IllegalArgumentException unreachable) {
            state.ready = false;
        }
        return state.ready;
    }

    @Implementation
    protected void close() {
        engines.remove(engine.refnum);
    }

    @Implementation
    protected String status() {
        State state = engines.get(engine.refnum);
        if (state == null) return "";
        JSONObject policy = state.config.optJSONObject("policy");
        try {
            return new JSONObject()
                .put("generation", policy == null ? "" : policy.optString("generation"))
                .put("mode", policy == null ? "all" : policy.optString("mode", "all"))
                .put("transport", state.config.optString("transport", "wireguard"))
                .put("ready", state.ready)
                .put("physicalPath", true)
                .put("vpnResponseObserved", state.ready)
                .put("receivedBytes", 0L)
                .put("sentBytes", 0L)
                .toString();
        } catch (Exception error) {
            return "";
        }
    }

    private State state() {
        State state = engines.get(engine.refnum);
        if (state == null) throw new IllegalStateException("engine closed");
        return state;
    }
}
