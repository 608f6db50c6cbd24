/*
 * Tests of how ControlApi and AuthSession turn HTTP replies into ControlFailure codes, run against
 * a loopback HttpServer whose replies per path are queued by on() and which logs each request as
 * method and path. The vault starts with a session for user 7 valid for an hour, and failure()
 * returns the code a suspending call throws, or null when it completes. The request log shows when
 * tokens are refreshed and calls retried.
 */
package com.obveria.android.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The error branches of ControlApi and AuthSession, against a server that replies as told. */
@RunWith(AndroidJUnit4::class)
class ErrorBranchTest {
    /**
     * A request takes the head of its path's queue while more than one reply remains, else repeats
     * the last, so on(path, 401, 401) answers every request with 401; a path with no queue gets
     * 404 with no body.
     */
    private val replies = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            val queue = replies[exchange.requestURI.path]
            val (status, body) = queue?.let { if (it.size > 1) it.removeAt(0) else it[0] } ?: (404 to "")
            val bytes = body.toByteArray()
            // HttpServer reads a length of -1 as no body and 0 as chunked, so an empty body must
            // be sent as -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val vault = SecretVault(ApplicationProvider.getApplicationContext())
    private val session = AuthSession(vault, url)
    private val api = ControlApi(7, session, url)
    private val token = """{"access_token":"t2","refresh_token":"r2","token_type":"bearer","expires_in":3600}"""
    private val device = """{"id":"d1","subject":"7","name":"P","status":"active","leaseExpiresAt":99}"""
    private val profile = """{"deviceID":"d1","revision":1,"serverPublicKey":"k","endpointAddress":"127.0.0.1",
        "endpointPort":1,"ipv4Address":"10.0.0.2","ipv6Address":"fd00::2","dnsServers":[],"mtu":1420,"leaseExpiresAt":99}"""

    init {
        vault.writeSession(Credential(7, "u", "t1", "r1", System.currentTimeMillis() / 1000 + 3600))
    }

    @After
    fun stop() = server.stop(0)

    private fun on(path: String, vararg reply: Pair<Int, String>) {
        replies[path] = reply.toMutableList()
    }

    private fun failure(block: suspend () -> Unit): String? = try {
        runBlocking { block() }
        null
    } catch (error: ControlFailure) {
        error.code
    }

    @Test
    fun readsAreRetriedOnceAfterRefreshButWritesAreNot() {
        on("/oidc/token", 200 to token)
        // The read refreshes once after its first 401 and retries once; the second 401 ends as
        // sign_in_required instead of another refresh.
        on("/client/account", 401 to "", 401 to "")
        assertEquals("sign_in_required", failure { api.account() })
        assertEquals(listOf("GET /client/account", "POST /oidc/token", "GET /client/account"), requests)
        requests.clear()
        on("/client/promo/redeem", 401 to "")
        // The write also refreshes after its 401 but is not sent again, so the caller sees
        // unauthorized.
        assertEquals("unauthorized", failure { api.redeemPromo("ABCDEF") })
        assertEquals(listOf("POST /client/promo/redeem", "POST /oidc/token"), requests)
    }

    @Test
    fun errorRepliesBecomeCodes() {
        // The four replies answer the four calls in order: a 503 with reason db_down still gives
        // unavailable, a 503 with a code passes capacity through, a 409 passes its reason, and a
        // non-JSON 400 gives invalid_response.
        on(
            "/client/account",
            503 to """{"reason":"db_down"}""", 503 to """{"code":"capacity"}""",
            409 to """{"reason":"device_limit"}""", 400 to "oops",
        )
        assertEquals("unavailable", failure { api.account() })
        assertEquals("capacity", failure { api.account() })
        assertEquals("device_limit", failure { api.account() })
        assertEquals("invalid_response", failure { api.account() })
        // The socket is bound to a free port and closed at once, so connecting there fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("api_unreachable", failure { ControlApi(7, session, "http://127.0.0.1:$closedPort").account() })
    }

    @Test
    fun repliesForOtherUsersOrIncompletePlansAreRejected() {
        on("/client/account", 200 to """{"subject":"8","access":"active"}""")
        assertEquals("invalid_response", failure { api.account() })
        // With /client/connection at 404, connectionPlan takes its plan from /client/renew, which
        // has a profile but no VLESS settings.
        on("/client/connection", 404 to "")
        on("/client/renew", 200 to """{"state":"ready","device":$device,"profile":$profile}""")
        val renewed = runBlocking { api.connectionPlan("d1") }
        assertEquals("ready", renewed.state)
        assertNull(renewed.vless)
        val vless = """{"serverAddress":"127.0.0.1","serverPort":0,"serverName":"s","publicKey":"k","shortId":"1",
            "uuid":"u","flow":"xtls-rprx-vision","fingerprint":"chrome","leaseExpiresAt":99}"""
        on("/client/connection", 200 to """{"state":"ready","device":$device,"vless":$vless}""")
        assertEquals("invalid_response", failure { api.connectionPlan("d1") })
        on("/client/connection", 200 to """{"state":"ready","device":$device}""")
        assertEquals("invalid_response", failure { api.connectionPlan("d1") })
    }

    @Test
    fun badTokenRepliesFailSignIn() {
        // Sign-in needs token_type, accepting lowercase bearer, and refuses expires_in of 90000
        // seconds; with a good token it then asks /user/me, whose 500 gives unavailable.
        on("/oidc/token", 200 to token.replace("\"token_type\":\"bearer\",", ""))
        assertEquals("invalid_response", failure { session.signIn("code", "verifier") })
        on("/oidc/token", 200 to token.replace("3600", "90000"))
        assertEquals("invalid_response", failure { session.signIn("code", "verifier") })
        on("/oidc/token", 200 to token)
        on("/user/me", 500 to "")
        assertEquals("unavailable", failure { session.signIn("code", "verifier") })
        on("/oidc/token", 400 to """{"error":"invalid_grant"}""")
        assertEquals("sign_in_required", failure { session.signIn("code", "verifier") })
        on("/oidc/token", 400 to """{"error":"invalid_request"}""")
        assertEquals("unavailable", failure { session.signIn("code", "verifier") })
    }

    @Test
    fun tokenNearExpiryIsRotatedAndOtherUsersAreRefused() {
        // A token 30 seconds from expiry is rotated before use, and the new refresh token r2 is
        // saved; a request for user 8 fails without any call, as the single POST in the log shows.
        vault.writeSession(Credential(7, "u", "t1", "r1", System.currentTimeMillis() / 1000 + 30))
        on("/oidc/token", 200 to token)
        assertEquals("t2", runBlocking { session.accessToken(7) })
        assertEquals("r2", vault.readSession()!!.refreshToken)
        assertEquals("sign_in_required", failure { session.accessToken(8) })
        assertEquals(listOf("POST /oidc/token"), requests)
    }
}
