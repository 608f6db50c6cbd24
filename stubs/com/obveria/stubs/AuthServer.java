/*
 * Stand-in for the app's sign-in service (OAuth 2 with PKCE), which can't be reached here. It knows
 * one user, taken from the settings stub.user.id and stub.user.name, and signs that user in at
 * /oidc/authorize without a login page. /oidc/token redeems codes (checking the S256 verifier) and
 * rotates refresh tokens, /user/me names the user, /oidc/revoke revokes a refresh token. Access
 * tokens last stub.token.ttl seconds (3600 unless set).
 */
package com.obveria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class AuthServer extends StandInHttp {
    private record Grant(long userId, String challenge, String redirectUri) {}

    private record Access(long userId, long expiresAtMs) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> revokedRefreshTokens = ConcurrentHashMap.newKeySet();

    public AuthServer(int port) throws IOException {
        super(port);
        route("/oidc/authorize", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (redirect == null || !"S256".equals(query.get("code_challenge_method"))) {
                reply(exchange, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            String code = token();
            codes.put(code, new Grant(userId(), query.get("code_challenge"), redirect));
            String location = redirect + "?code=" + code + "&state=" + query.get("state");
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        });
        route("/oidc/token", exchange -> {
            Map<String, String> params = form(body(exchange));
            String granted = "authorization_code".equals(params.get("grant_type"))
                ? redeemCode(params) : rotate(params.get("refresh_token"));
            if (granted == null) {
                reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            reply(exchange, 200, granted);
        });
        route("/user/me", exchange -> {
            Long user = userFor(bearer(exchange));
            if (user == null) {
                reply(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            reply(exchange, 200, new JSONObject().put("id", user)
                .put("username", System.getProperty("stub.user.name", "ezhik")).toString());
        });
        route("/oidc/revoke", exchange -> {
            String token = form(body(exchange)).get("token");
            if (token != null && refreshTokens.remove(token) != null) revokedRefreshTokens.add(token);
            exchange.sendResponseHeaders(200, -1);
        });
        server.start();
    }

    /** The user that /oidc/authorize signs in now. */
    public static long userId() {
        return Long.getLong("stub.user.id", 1001L);
    }

    /** The user of an access token that this server issued and that has not expired, else null. */
    public Long userFor(String token) {
        Access access = token == null ? null : accessTokens.get(token);
        return access != null && access.expiresAtMs() > System.currentTimeMillis() ? access.userId() : null;
    }

    public boolean isRevoked(String refreshToken) {
        return revokedRefreshTokens.contains(refreshToken);
    }

    /** Ends every access token at once, as a server-side key rotation would. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Refuses every refresh token issued so far, as an ended session would. */
    public void forgetRefreshTokens() {
        refreshTokens.clear();
    }

    private String redeemCode(Map<String, String> params) throws Exception {
        Grant grant = params.get("code") == null ? null : codes.remove(params.get("code"));
        String verifier = params.get("code_verifier");
        if (grant == null || verifier == null || !grant.redirectUri().equals(params.get("redirect_uri"))) return null;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        return challenge.equals(grant.challenge()) ? issue(grant.userId()) : null;
    }

    private String rotate(String refreshToken) throws Exception {
        Long user = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        return user == null ? null : issue(user);
    }

    private String issue(long userId) throws Exception {
        long ttl = Long.getLong("stub.token.ttl", 3600L);
        String access = token();
        String refresh = token();
        accessTokens.put(access, new Access(userId, System.currentTimeMillis() + ttl * 1000));
        refreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "Bearer").put("expires_in", ttl).toString();
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
