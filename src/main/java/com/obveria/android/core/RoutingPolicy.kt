/*
 * Holds the routing policy, made of a mode plus domain rules and tagged with a random lowercase
 * UUID generation. The policy round-trips through toJson and fromJson. withUpdated is the
 * validating path, enforcing the rule limit and unique patterns, while fromJson accepts whatever
 * rules the JSON holds.
 */
package com.obveria.android.core

import java.util.HashSet
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class RoutingPolicy(
    val version: Int = 1,
    val generation: String = UUID.randomUUID().toString().lowercase(Locale.US),
    val mode: RoutingMode = RoutingMode.ALL,
    val rules: List<DomainRule> = defaultRules(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("generation", generation)
        .put("mode", mode.wireValue)
        .put("rules", JSONArray().also { arr -> rules.forEach { arr.put(it.toJson()) } })

    /** Returns an updated copy with a fresh generation; rejects too many or duplicate rules. */
    fun withUpdated(
        mode: RoutingMode = this.mode,
        rules: List<DomainRule> = this.rules,
    ): RoutingPolicy {
        // Exactly 128 rules pass, while 129 throw too_many_domains before any duplicate check
        // runs.
        if (rules.size > MAX_RULES) throw DomainRuleException("too_many_domains")
        val seen = HashSet<String>()
        // Duplicates are exact pattern string matches, so "*.ru" listed twice throws
        // duplicate_domain, but "*.RU" and "*.ru" both pass.
        rules.forEach { rule ->
            if (!seen.add(rule.pattern)) throw DomainRuleException("duplicate_domain")
        }
        // Version always resets to 1, and a new generation is made even when mode and rules are
        // unchanged.
        return RoutingPolicy(1, UUID.randomUUID().toString().lowercase(Locale.US),
            mode, rules)
    }

    companion object {
        const val MAX_RULES = 128

        fun defaultRules() = listOf(
            DomainRule(pattern = "*.by", enabled = true),
            DomainRule(pattern = "*.ru", enabled = true),
        )

        fun fromJson(obj: JSONObject): RoutingPolicy {
            val rulesArray = obj.optJSONArray("rules")
            // A missing rules array falls back to the default rules, while an empty array yields
            // no rules.
            val rules = if (rulesArray != null) {
                (0 until rulesArray.length()).map { i ->
                    DomainRule.fromJson(rulesArray.getJSONObject(i))
                }
            } else {
                defaultRules()
            }
            return RoutingPolicy(
                version = obj.optInt("version", 1),
                generation = obj.optString("generation",
                    UUID.randomUUID().toString().lowercase(Locale.US)),
                mode = RoutingMode.parse(obj.optString("mode", "all")),
                rules = rules,
            )
        }
    }
}
