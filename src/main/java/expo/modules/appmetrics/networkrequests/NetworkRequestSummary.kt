/*
 * Folds a list of request records into one summary holding the request count, failure count, byte
 * totals, summed duration and the slowest request's duration and host. summarize walks the list
 * once, accumulating each total, and returns the shared EMPTY instance when the list is empty.
 */
package expo.modules.appmetrics.networkrequests

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import requestutils.isFailed

data class NetworkRequestSummary(
    val count: Int,
    val failed: Int,
    val bytesReceived: Long,
    val bytesSent: Long,
    val totalDuration: Double,
    val slowestDuration: Double?,
    val slowestHost: String?,
) {
    val isEmpty: Boolean get() = count == 0

    companion object {
        val empty: NetworkRequestSummary get() = EMPTY

        fun summarize(requests: List<RequestRecord>): NetworkRequestSummary {
            if (requests.isEmpty()) return empty

            var failed = 0
            var bytesReceived = 0L
            var bytesSent = 0L
            var totalDuration = 0.0
            var slowest: RequestRecord? = null

            for (r in requests) {
                if (isFailed(r)) failed++
                bytesReceived += r.receivedBytes ?: 0L
                bytesSent += r.sentBytes ?: 0L
                totalDuration += r.timing.durationMs
                val current = slowest
                // The strict comparison keeps the earliest of equally slow requests: for durations
                // 120, 300, 300 the second record wins.
                if (current == null || r.timing.durationMs > current.timing.durationMs) {
                    slowest = r
                }
            }
            return NetworkRequestSummary(
                count = requests.size,
                failed = failed,
                bytesReceived = bytesReceived,
                bytesSent = bytesSent,
                totalDuration = totalDuration,
                slowestDuration = slowest?.timing?.durationMs,
                // Parse the slowest request's URL and take its host, if it parses.
                slowestHost = slowest?.url?.toHttpUrlOrNull()?.host,
            )
        }

        /**
         * The null slowest fields here mark that there was no request to measure.
         */
        private val EMPTY = NetworkRequestSummary(
            count = 0,
            failed = 0,
            bytesReceived = 0L,
            bytesSent = 0L,
            totalDuration = 0.0,
            slowestDuration = null,
            slowestHost = null,
        )
    }
}
