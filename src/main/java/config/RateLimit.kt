/*
 * Models rate-limit settings that Gson parses from nested JSON keys; the policy and item stay null
 * when absent, and rateLimit() copies an item into a plain RateLimit.
 */
package config

import com.google.gson.annotations.SerializedName

class RateLimit(val periodMinutes: Long, val maxEvents: Int)

class Config(@SerializedName("rate_limit_policy") val rateLimitPolicy: RateLimitPolicy?)

class RateLimitPolicy(private val item: RateLimitItem?) {
    fun item() = item
}

class RateLimitItem(
    @SerializedName("period_minutes") private val periodMinutes: Long,
    @SerializedName("max_events") private val maxEvents: Int
) {
    fun rateLimit() = RateLimit(periodMinutes, maxEvents)
}
