package com.belvetec.ang.ui.home

import java.net.URI

/**
 * Allowlist for the support link a subscription supplies: only https links
 * on the operator's own domains and their subdomains are trusted.
 */
object KeyLinks {

    private val TRUSTED_DOMAINS = listOf("operator-one.example", "operator-two.example")

    fun trusted(url: String): Boolean {
        val uri = try {
            URI(url.trim())
        } catch (e: Exception) {
            // Malformed input is refused, never thrown.
            return false
        }
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        // Userinfo (`https://operator-one.example@attacker.example/`) makes the *host* something
        // else while the text reads as ours — refuse it outright.
        if (uri.rawUserInfo != null) return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        // The leading dot keeps `xoperator-one.example` out, and a trailing dot was stripped
        // first.
        return TRUSTED_DOMAINS.any { host == it || host.endsWith(".$it") }
    }
}
