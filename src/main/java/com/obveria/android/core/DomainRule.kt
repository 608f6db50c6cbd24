/*
 * Turns user-entered sites into wildcard domain rules and round-trips them through JSON. parseSite
 * accepts a bare domain, domain:port or full URL, reduces it to a lowercase hostname, validates it
 * and always stores it as "*.host", so parsed rules always include subdomains and hostname strips
 * that prefix back off.
 */
package com.obveria.android.core

import java.net.URI
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class DomainRule(
    val id: String = UUID.randomUUID().toString().lowercase(Locale.US),
    val pattern: String,
    val enabled: Boolean = true
) {
    val includesSubdomains: Boolean
        get() = pattern.startsWith("*.")

    val hostname: String
        get() = pattern.removePrefix("*.")

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("pattern", pattern)
        .put("enabled", enabled)

    companion object {
        fun parseSite(
            raw: String,
            id: String = UUID.randomUUID().toString().lowercase(Locale.US),
            enabled: Boolean = true
        ): DomainRule {
            val input = raw.trim()
            val lower = input.lowercase(Locale.US)
            // An @ is rejected up front so user info or e-mail-like input never becomes a host.
            if (lower.isEmpty() || lower.contains("@")) throw DomainRuleException("invalid_domain")
            var host = if (lower.contains("://")) {
                val uri = try {
                    URI(lower)
                } catch (_: Exception) {
                    throw DomainRuleException("invalid_domain")
                }
                if (!uri.userInfo.isNullOrEmpty()) throw DomainRuleException("invalid_domain")
                uri.host?.lowercase(Locale.US) ?: throw DomainRuleException("invalid_domain")
            } else {
                // Path, query and fragment are cut before the port check, so
                // "example.com:8080/a?b" yields "example.com". More than one colon or a
                // non-numeric port is rejected.
                lower.substringBefore("/").substringBefore("?").substringBefore("#").let { domainPort ->
                    if (domainPort.contains(":")) {
                        val parts = domainPort.split(":")
                        if (parts.size != 2 || parts[1].toIntOrNull() == null) {
                            throw DomainRuleException("invalid_domain")
                        }
                        parts[0]
                    } else domainPort
                }
            }
            // Strips a typed wildcard, a leading dot and a trailing dot, so "*.example.com."
            // becomes "example.com".
            host = host.removePrefix("*.").removePrefix(".").removeSuffix(".")
            // Drop a leading "www." only when a registrable domain remains after it
            if (host.startsWith("www.") && host.count { it == '.' } >= 2) host = host.removePrefix("www.")
            // Dotted-quad numbers and anything still holding a colon, such as a bracketed IPv6
            // host, are refused, and 253 bounds the total length.
            if (host.isEmpty() || host.length > 253 || ipv4LikeRegex.matches(host) || host.contains(":")) {
                throw DomainRuleException("invalid_domain")
            }
            val labels = host.split(".")
            // Each label must be 1 to 63 letters, digits or hyphens, and may not start or end with
            // a hyphen.
            if (labels.any { !labelRegex.matches(it) }) throw DomainRuleException("invalid_domain")
            return DomainRule(id, "*.$host", enabled)
        }

        fun fromJson(obj: JSONObject): DomainRule = DomainRule(
            id = obj.getString("id"),
            pattern = obj.getString("pattern"),
            enabled = obj.optBoolean("enabled", true)
        )

        private val labelRegex = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
        private val ipv4LikeRegex = Regex("^\\d+(?:\\.\\d+){3}$")
    }
}
