/*
 * Builds a RequestRecord from a finished call. Byte counts prefer the listener's timings and
 * otherwise use the declared body lengths, with -1 (unknown) dropped to null. The duration in
 * seconds becomes milliseconds: 0.25 becomes 250.0. A failed call has no response, so status is
 * null.
 */
package expo.modules.appmetrics.networkrequests

import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * Stateless, so create() can be called from any thread.
 */
object RequestRecordFactory {
  /**
   * `duration` is in seconds. Byte counts come from the listener's timings, else from the bodies'
   * declared lengths when known.
   */
  fun create(
    uuid: UUID,
    request: Request,
    response: Response?,
    timings: MetricsEventListener.PhaseTimings?,
    fetchStart: Date,
    fetchEnd: Date,
    duration: Double,
    ioException: IOException?
  ): RequestRecord =
    RequestRecord(
      uuid = uuid,
      url = request.url.toString(),
      method = request.method,
      status = response?.code,
      error = ioException,
      sentBytes = timings?.requestBodyBytes ?: request.body?.contentLength()?.takeIf { it >= 0 },
      receivedBytes =
        timings?.responseBodyBytes ?: response?.body?.contentLength()?.takeIf { it >= 0 },
      timing = RequestRecord.Timing(timings, fetchStart, fetchEnd, duration * 1000)
    )
}
