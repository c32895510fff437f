/*
 * Collects per-call timestamps for OkHttp's connection and transfer phases and hands them to the
 * metrics interceptor through a shared map. The factory gives each call its own listener, whose
 * MutablePhaseTimings fields are stamped with the current Date as OkHttp reports DNS, connect,
 * TLS, header and body events, along with body byte counts. When the call ends, fails or is
 * canceled, saveTimings stores an immutable PhaseTimings snapshot keyed by the Call, and
 * MetricsInterceptor later takes it out with removeTimings. Phases that OkHttp never reports for a
 * call, such as DNS and connect on a reused pooled connection, stay null.
 */
package expo.modules.appmetrics.networkrequests

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Date
import java.util.WeakHashMap

class MetricsEventListener : EventListener() {
  /**
   * Belongs to one listener, and so to one call; fields are volatile so a write made on the thread
   * reporting an event is visible to the thread that later takes the snapshot.
   */
  private val timings = MutablePhaseTimings()

  companion object {
    // Shared by all listeners and touched only inside synchronized(callTimings), since WeakHashMap
    // isn't thread-safe; weak keys let an entry go once its Call is no longer referenced, so
    // snapshots never taken out don't keep calls alive.
    private val callTimings = WeakHashMap<Call, PhaseTimings>()

    // The lambda ignores the call and always builds a fresh listener, which keeps timings of
    // concurrent calls from mixing.
    val factory: EventListener.Factory = EventListener.Factory { call ->
      MetricsEventListener() // Return a new instance directly
    }

    // Removes instead of reading, so each snapshot is handed out at most once; null means the call
    // hasn't reached callEnd, callFailed or canceled yet, or the entry was already taken.
    fun removeTimings(call: Call): PhaseTimings? {
      synchronized(callTimings) {
        return callTimings.remove(call)
      }
    }
  }

  /**
   * If more than one terminal event fires for a call, each save replaces the previous snapshot
   * with a newer copy of the fields.
   */
  private fun saveTimings(call: Call) {
    synchronized(callTimings) {
      callTimings[call] = timings.toPhaseTimings()
    }
  }

  override fun secureConnectEnd(
    call: Call,
    handshake: Handshake?
  ) {
    timings.secureConnectEnd = Date()
  }

  override fun secureConnectStart(call: Call) {
    timings.secureConnectStart = Date()
  }

  override fun callEnd(call: Call) {
    saveTimings(call)
  }

  override fun callFailed(
    call: Call,
    ioe: IOException
  ) {
    saveTimings(call)
  }

  override fun callStart(call: Call) {
    // The listener's own clock reading at call start, separate from the fetchStart the interceptor
    // records.
    timings.fetchStart = Date()
  }

  override fun canceled(call: Call) {
    saveTimings(call)
  }

  override fun connectEnd(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy,
    protocol: Protocol?
  ) {
    timings.connectEnd = Date()
  }

  override fun connectStart(
    call: Call,
    inetSocketAddress: InetSocketAddress,
    proxy: Proxy
  ) {
    timings.connectStart = Date()
  }

  override fun dnsEnd(
    call: Call,
    domainName: String,
    inetAddressList: List<InetAddress>
  ) {
    timings.dnsEnd = Date()
  }

  override fun dnsStart(
    call: Call,
    domainName: String
  ) {
    timings.dnsStart = Date()
  }

  override fun requestBodyEnd(
    call: Call,
    byteCount: Long
  ) {
    timings.requestBodyEnd = Date()
    // OkHttp reports the total request body size here; it stays null when the request sends no
    // body.
    timings.requestBodyBytes = byteCount
  }

  override fun requestBodyStart(call: Call) {
    timings.requestBodyStart = Date()
  }

  override fun requestHeadersEnd(
    call: Call,
    request: Request
  ) {
    timings.requestHeadersEnd = Date()
  }

  override fun requestHeadersStart(call: Call) {
    timings.requestHeadersStart = Date()
  }

  override fun responseBodyEnd(
    call: Call,
    byteCount: Long
  ) {
    timings.responseBodyEnd = Date()
    // Total bytes of the response body as reported by OkHttp; null when this event never fired.
    timings.responseBodyBytes = byteCount
  }

  override fun responseHeadersEnd(
    call: Call,
    response: Response
  ) {
    timings.responseHeadersEnd = Date()
  }

  override fun responseHeadersStart(call: Call) {
    timings.responseHeadersStart = Date()
  }

  /**
   * Immutable copy placed in the shared map; a null field means that phase wasn't reported before
   * the snapshot was taken.
   */
  data class PhaseTimings(
    val fetchStart: Date?,
    val dnsStart: Date?,
    val dnsEnd: Date?,
    val connectStart: Date?,
    val connectEnd: Date?,
    val secureConnectStart: Date?,
    val secureConnectEnd: Date?,
    val requestHeadersStart: Date?,
    val requestHeadersEnd: Date?,
    val requestBodyStart: Date?,
    val requestBodyEnd: Date?,
    val responseHeadersStart: Date?,
    val responseHeadersEnd: Date?,
    val responseBodyEnd: Date?,
    val requestBodyBytes: Long?,
    val responseBodyBytes: Long?
  )

  private class MutablePhaseTimings(
    @Volatile var fetchStart: Date? = null,
    @Volatile var dnsStart: Date? = null,
    @Volatile var dnsEnd: Date? = null,
    @Volatile var connectStart: Date? = null,
    @Volatile var connectEnd: Date? = null,
    @Volatile var secureConnectStart: Date? = null,
    @Volatile var secureConnectEnd: Date? = null,
    @Volatile var requestHeadersStart: Date? = null,
    @Volatile var requestHeadersEnd: Date? = null,
    @Volatile var requestBodyStart: Date? = null,
    @Volatile var requestBodyEnd: Date? = null,
    @Volatile var responseHeadersStart: Date? = null,
    @Volatile var responseHeadersEnd: Date? = null,
    @Volatile var responseBodyEnd: Date? = null,
    @Volatile var requestBodyBytes: Long? = null,
    @Volatile var responseBodyBytes: Long? = null
  ) {
    /**
     * Copies the fields into a value that later events on this listener cannot change.
     */
    fun toPhaseTimings(): PhaseTimings =
      PhaseTimings(
        fetchStart = fetchStart,
        dnsStart = dnsStart,
        dnsEnd = dnsEnd,
        connectStart = connectStart,
        connectEnd = connectEnd,
        secureConnectStart = secureConnectStart,
        secureConnectEnd = secureConnectEnd,
        requestHeadersStart = requestHeadersStart,
        requestHeadersEnd = requestHeadersEnd,
        requestBodyStart = requestBodyStart,
        requestBodyEnd = requestBodyEnd,
        responseHeadersStart = responseHeadersStart,
        responseHeadersEnd = responseHeadersEnd,
        responseBodyEnd = responseBodyEnd,
        requestBodyBytes = requestBodyBytes,
        responseBodyBytes = responseBodyBytes
      )
  }
}
