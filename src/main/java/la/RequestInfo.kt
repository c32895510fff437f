package la

import ua.QueryString

/** The request that a record (session) was created for. */
data class RequestInfo(
    val method: String? = null,
    val path: String? = null,
    val host: String? = null,
    val origin: String? = null,
    val query: QueryString? = null,
    val statusCode: Int? = null,
    val referrer: String? = null,
    val ip: String? = null,
    val locale: String? = null,
    val timezone: String? = null,
    val platform: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
)
