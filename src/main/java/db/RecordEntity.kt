package db

import ua.Timing

/**
 * A row of the `records` table: a session with the request that started it. A record is open from
 * startDate until endDate is set.
 */
data class RecordEntity(
    val id: String,
    val name: String,
    val sent: Boolean,
    val sessionId: String,
    val method: String?,
    val path: String?,
    val host: String?,
    val origin: String?,
    val source: String?,
    val campaign: String?,
    val headers: String?,
    val status: Int?,
    val referrer: String?,
    val ip: String?,
    val locale: String?,
    val timezone: String?,
    val platform: String?,
    val deviceModel: String?,
    val systemVersion: String?,
    val version: String?,
    val startDate: String = Timing.now(),
    val endDate: String? = null,
)
