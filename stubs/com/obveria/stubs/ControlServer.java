/*
 * Stand-in for the app's control server, which can't be reached here: a small working replacement
 * that keeps accounts, promo grants and devices in memory for the users that AuthServer signs in.
 * A new user has no access; the promo code in the setting stub.promo.code (HEDGEHOG30 unless set)
 * grants stub.promo.days days (30) once per user. Devices are registered, listed, renewed and
 * revoked for real, up to stub.device.limit (5). Connection plans carry a WireGuard profile and
 * VLESS settings whose servers are TCP listeners of this stand-in on 127.0.0.1; while the setting
 * stub.wireguard.closed is true, the WireGuard one is closed. Errors are {"reason": code}.
 */
package com.obveria.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlServer extends StandInHttp {
    private static final long DAY = 86_400L;

    private static final class Device {
        final String id;
        final long subject;
        final String name;
        final int index;
        final String vlessId = UUID.randomUUID().toString();
        String status = "active";
        long revision;
        long leaseExpiresAt;

        Device(String id, long subject, String name, int index) {
            this.id = id;
            this.subject = subject;
            this.name = name;
            this.index = index;
        }
    }

    private final AuthServer auth;
    private final Map<Long, Long> grants = new ConcurrentHashMap<>();
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final String serverPublicKey;
    private final ServerSocket vless = listen(0);
    private ServerSocket wireguard;
    private int wireguardPort;

    public ControlServer(int port, AuthServer auth) throws IOException {
        super(port);
        this.auth = auth;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        serverPublicKey = Base64.getEncoder().encodeToString(key);
        route("/client/account", exchange -> {
            Long user = user(exchange);
            if (user != null) reply(exchange, 200, account(user).toString());
        });
        route("/client/devices", exchange -> {
            Long user = user(exchange);
            if (user == null) return;
            JSONArray list = new JSONArray();
            for (Device device : devices.values()) if (active(device, user)) list.put(json(device));
            reply(exchange, 200, list.toString());
        });
        route("/client/device", exchange -> {
            Long user = user(exchange);
            if (user == null) return;
            JSONObject request = new JSONObject(body(exchange));
            String id = request.getString("deviceID");
            byte[] publicKey = Base64.getDecoder().decode(request.getString("publicKey"));
            Device known = devices.get(id);
            if (!hasAccess(user)) {
                reply(exchange, 403, "{\"reason\":\"forbidden\"}");
            } else if (publicKey.length != 32 || (known != null && known.subject != user)) {
                reply(exchange, 400, "{\"reason\":\"invalid_device\"}");
            } else if (!active(known, user) && activeCount(user) >= Integer.getInteger("stub.device.limit", 5)) {
                reply(exchange, 409, "{\"reason\":\"device_limit\"}");
            } else {
                Device device = devices.computeIfAbsent(id, newId -> new Device(newId, user, request.optString("name", "Device"), devices.size() + 2));
                device.status = "active";
                reply(exchange, 200, registration(device).toString());
            }
        });
        route("/client/renew", exchange -> {
            Long user = user(exchange);
            if (user == null) return;
            Device device = devices.get(new JSONObject(body(exchange)).getString("deviceID"));
            if (!active(device, user)) reply(exchange, 404, "{\"reason\":\"not_found\"}");
            else reply(exchange, 200, registration(device).toString());
        });
        route("/client/connection", exchange -> {
            Long user = user(exchange);
            if (user == null) return;
            Device device = devices.get(new JSONObject(body(exchange)).getString("deviceID"));
            if (!hasAccess(user)) {
                reply(exchange, 403, "{\"reason\":\"forbidden\"}");
            } else if (!active(device, user) || device.leaseExpiresAt * 1000 <= System.currentTimeMillis()) {
                reply(exchange, 404, "{\"reason\":\"not_found\"}");
            } else {
                JSONObject vlessSettings = new JSONObject().put("serverAddress", "127.0.0.1")
                    .put("serverPort", vless.getLocalPort()).put("serverName", "localhost")
                    .put("publicKey", serverPublicKey).put("shortId", Integer.toHexString(device.index + 0x1000))
                    .put("uuid", device.vlessId).put("flow", "xtls-rprx-vision").put("fingerprint", "chrome")
                    .put("leaseExpiresAt", device.leaseExpiresAt);
                reply(exchange, 200, new JSONObject().put("state", "ready").put("device", json(device))
                    .put("profile", profile(device)).put("vless", vlessSettings).toString());
            }
        });
        route("/client/promo/redeem", exchange -> {
            Long userId = user(exchange);
            if (userId == null) return;
            String code = new JSONObject(body(exchange)).getString("code").toUpperCase(Locale.US);
            if (!code.equals(System.getProperty("stub.promo.code", "HEDGEHOG30"))) {
                reply(exchange, 404, "{\"reason\":\"promo_invalid\"}");
            } else if (!redeemed.add(userId + ":" + code)) {
                reply(exchange, 409, "{\"reason\":\"promo_already_redeemed\"}");
            } else {
                long now = System.currentTimeMillis() / 1000;
                long base = Math.max(now, grants.getOrDefault(userId, now));
                grants.put(userId, base + Long.getLong("stub.promo.days", 30L) * DAY);
                reply(exchange, 200, account(userId).toString());
            }
        });
        route("/client/revoke", exchange -> {
            Long user = user(exchange);
            if (user == null) return;
            Device device = devices.get(new JSONObject(body(exchange)).getString("deviceID"));
            if (device == null || device.subject != user) {
                reply(exchange, 404, "{\"reason\":\"not_found\"}");
                return;
            }
            device.status = "revoked";
            reply(exchange, 200, json(device).toString());
        });
        server.start();
    }

    /** "active", "revoked", or null for a device this server never saw. */
    public String deviceStatus(String id) {
        Device device = devices.get(id);
        return device == null ? null : device.status;
    }

    /** The bearer token's user; null after replying 401 when the token is not a valid one. */
    private Long user(HttpExchange exchange) throws IOException {
        Long user = auth.userFor(bearer(exchange));
        if (user == null) reply(exchange, 401, "{\"reason\":\"unauthorized\"}");
        return user;
    }

    private boolean hasAccess(long user) {
        Long expiresAt = grants.get(user);
        return expiresAt != null && expiresAt * 1000 > System.currentTimeMillis();
    }

    private static boolean active(Device device, long user) {
        return device != null && device.subject == user && device.status.equals("active");
    }

    private long activeCount(long user) {
        return devices.values().stream().filter(device -> active(device, user)).count();
    }

    private JSONObject account(long user) throws Exception {
        Long expiresAt = grants.get(user);
        String access = expiresAt == null ? "none" : hasAccess(user) ? "active" : "expired";
        return new JSONObject().put("subject", String.valueOf(user)).put("access", access)
            .put("grantExpiresAt", expiresAt == null ? JSONObject.NULL : expiresAt)
            .put("deviceCount", activeCount(user)).put("deviceLimit", Integer.getInteger("stub.device.limit", 5));
    }

    private JSONObject json(Device device) throws Exception {
        return new JSONObject().put("id", device.id).put("subject", String.valueOf(device.subject))
            .put("name", device.name).put("status", device.status).put("platform", "android")
            .put("leaseExpiresAt", device.leaseExpiresAt);
    }

    /** A fresh lease and revision for the device, with its WireGuard profile. */
    private JSONObject registration(Device device) throws Exception {
        device.revision++;
        device.leaseExpiresAt = System.currentTimeMillis() / 1000 + DAY;
        return new JSONObject().put("state", "ready").put("device", json(device)).put("profile", profile(device));
    }

    private JSONObject profile(Device device) throws Exception {
        return new JSONObject().put("deviceID", device.id).put("revision", device.revision)
            .put("serverPublicKey", serverPublicKey).put("endpointAddress", "127.0.0.1")
            .put("endpointPort", wireguardPort()).put("ipv4Address", "10.66.0." + device.index + "/32")
            .put("ipv6Address", "fd66::" + device.index + "/128").put("dnsServers", new JSONArray().put("10.66.0.1"))
            .put("mtu", 1420).put("leaseExpiresAt", device.leaseExpiresAt);
    }

    /** Opens or closes the WireGuard listener as stub.wireguard.closed asks; its port stays. */
    private synchronized int wireguardPort() throws IOException {
        boolean closed = Boolean.getBoolean("stub.wireguard.closed");
        if (closed && wireguard != null) {
            wireguard.close();
            wireguard = null;
        } else if (!closed && wireguard == null) {
            wireguard = listen(wireguardPort);
            wireguardPort = wireguard.getLocalPort();
        } else if (closed && wireguardPort == 0) {
            try (ServerSocket reserved = listen(0)) {
                wireguardPort = reserved.getLocalPort();
            }
        }
        return wireguardPort;
    }

    /** A TCP listener on 127.0.0.1 that accepts each connection and closes it. */
    private static ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket ignored = socket.accept()) {
                    // The connection itself is the answer.
                } catch (IOException closed) {
                    // Closed listener: the loop ends.
                }
            }
        }, "stand-in listener " + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
