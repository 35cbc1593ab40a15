/*
 * Plain data carriers passed between the store, the repository and the screens, with no behaviour
 * beyond what data classes give.
 */
package com.belvetec.ang.dto

/** A server read from a share link `protocol://…@server:serverPort…#remarks`. */
data class ProfileItem(
    val remarks: String,
    val protocol: String,
    val server: String,
    val serverPort: Int,
    val subscriptionId: String,
    val url: String,
)

/**
 * Holds the last delay that MmkvManager stored for a server.
 */
data class ServerAffiliationInfo(val testDelayMillis: Long)

/** From a subscription's `subscription-userinfo` (expire, epoch seconds) and `support-url` headers. */
data class UsageInfo(val expire: Long, val supportUrl: String?)

/**
 * lastUpdated is the epoch milliseconds of the last good download, 0 until one succeeds.
 */
data class SubscriptionItem(val url: String, val lastUpdated: Long = 0L, val usageInfo: UsageInfo? = null)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/**
 * Counts of subscriptions whose download succeeded and failed.
 */
data class SubscriptionUpdateResult(val successCount: Int, val failureCount: Int)

/** A measured delay: milliseconds, negative when the server did not answer. */
data class ServerDelay(val guid: String, val delayMillis: Long)

/** A request to the delay tester; [MSG_MEASURE_CONFIG] measures every server. */
data class TestServiceMessage(val key: Int) {
    companion object {
        const val MSG_MEASURE_CONFIG = 7
    }
}
