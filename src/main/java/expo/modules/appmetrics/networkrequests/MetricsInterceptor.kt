/*
 * Times each outgoing OkHttp request from the application side and reports it to
 * MetricsDispatcher. intercept announces the start under a fresh UUID and tags the request so it
 * is measured once. It reports the finished record when the response body has been consumed, when
 * there is no body, or when proceeding throws an IOException. recordMetrics joins the
 * interceptor's own clock readings with the phase timings MetricsEventListener saved for the same
 * Call.
 */
package expo.modules.appmetrics.networkrequests

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import metrics.RequestStart
import java.io.IOException
import java.util.Date
import java.util.UUID

class MetricsInterceptor private constructor(
  private val registry: MetricsDispatcher
) : Interceptor {

  companion object {
    /**
     * Created on first access and bound to the shared dispatcher, so all OkHttp clients using it
     * report to one history.
     */
    private val lazyInstance = lazy { MetricsInterceptor(MetricsDispatcher.instance) }

    val instance by lazyInstance
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    val incomingRequest = chain.request()

    // Check for skip header first
    if (incomingRequest.header("Expo-AppMetrics-Skip") != null) {
      // Any value of the header opts out; the header is stripped so it isn't sent on, and no start
      // event or record is produced.
      val strippedRequest =
        incomingRequest
          .newBuilder()
          .removeHeader("Expo-AppMetrics-Skip")
          .build()
      return chain.proceed(strippedRequest)
    }

    // Skip if already tagged
    if (incomingRequest.tag(
        MetricsTag::class.java
      ) != null
    ) {
      // A request already carrying MetricsTag passes through, so it isn't announced or recorded a
      // second time.
      return chain.proceed(incomingRequest)
    }

    val uuid = UUID.randomUUID()
    // The wall-clock time stamps the record, while nanoTime measures duration so a clock change
    // during the request doesn't skew it.
    val fetchStart = Date()
    val startNs = System.nanoTime()
    val request =
      incomingRequest
        .newBuilder()
        .tag(MetricsTag::class.java, MetricsTag)
        .build()

    // The start event uses the original request's URL and method, before tagging.
    registry.dispatchStart(
      RequestStart(uuid, incomingRequest.url.toString(), incomingRequest.method, fetchStart)
    )

    return try {
      val response = chain.proceed(request)

      val body =
        response.body
          ?: run {
            recordMetrics(uuid, incomingRequest, response, chain.call(), fetchStart, startNs, null)
            // Returns from intercept itself, not just from run, so the unwrapped response goes
            // back and no wrapper is built.
            return response
          }

      // Metrics are recorded once the wrapped body has been consumed
      response
        .newBuilder()
        .body(
          MetricsResponseBody(body) {
            // Runs when MetricsResponseBody calls back after the body is consumed, not when
            // headers arrive.
            recordMetrics(uuid, incomingRequest, response, chain.call(), fetchStart, startNs, null)
          }
        )
        .build()
    } catch (ioe: IOException) {
      recordMetrics(uuid, incomingRequest, null, chain.call(), fetchStart, startNs, ioe)
      throw ioe
    }
  }

  private fun recordMetrics(
    uuid: UUID,
    request: Request,
    response: Response?,
    call: Call,
    fetchStart: Date,
    startNs: Long,
    ioException: IOException?
  ) {
    val elapsedNs = System.nanoTime() - startNs
    // Example: fetchStart 1_000 ms and elapsedNs 2_500_000_000 give fetchEnd 3_500 ms and a
    // duration of 2.5 seconds; integer division drops sub-millisecond parts from fetchEnd.
    val fetchEnd = Date(fetchStart.time + (elapsedNs / 1_000_000))
    // Null if the event listener isn't installed on the client or hasn't saved this call's timings
    // yet.
    val timings = MetricsEventListener.removeTimings(call)

    val record =
      RequestRecordFactory.create(
        uuid,
        request,
        response,
        timings,
        fetchStart,
        fetchEnd,
        elapsedNs / 1_000_000_000.0,
        ioException
      )
    registry.dispatchRequest(record)
  }
}
