/*
 * Makes real OkHttp calls to a MockWebServer through a client fitted with
 * MetricsInterceptor.instance and MetricsEventListener.factory. It checks what the shared
 * MetricsDispatcher.instance passes on to RecordingDelegate objects, and what it summarizes for a
 * time window. A delegate hears only URLs starting with its prefix. Each reported call yields one
 * RequestStart and one RequestRecord with the same uuid, the record only once the response is
 * closed. Calls carrying the skip header reach no delegate.
 */
package expo.modules.appmetrics.networkrequests

import metrics.MetricsDelegate
import metrics.RequestStart
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.IOException
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

// Records what the shared dispatcher tells about URLs starting with `prefix`.
class RecordingDelegate(private val prefix: String) : MetricsDelegate {
  val starts = CopyOnWriteArrayList<RequestStart>()
  val records = CopyOnWriteArrayList<RequestRecord>()

  override fun matches(
    url: String,
    method: String
  ) = url.startsWith(prefix)

  override fun onRequestStarted(request: RequestStart) {
    starts.add(request)
  }

  override fun onRequestRecorded(request: RequestRecord) {
    records.add(request)
  }
}

class MetricsInterceptorTest {
  /**
   * The rule starts a fresh server before each test and shuts it down after.
   */
  @get:Rule val server = MockWebServer()

  /**
   * Retries are off, so the call whose server hangs up fails once with an IOException instead of
   * being tried again on a new connection.
   */
  private val client =
    OkHttpClient
      .Builder()
      .addInterceptor(MetricsInterceptor.instance)
      .eventListenerFactory(MetricsEventListener.factory)
      .retryOnConnectionFailure(false)
      .build()
  private val dispatcher = MetricsDispatcher.instance
  /**
   * Lazy, so the prefix is taken from the running test's server, port included.
   */
  private val mine by lazy { RecordingDelegate(server.url("/").toString()) }
  /**
   * Its prefix matches none of the server's URLs, so it must hear nothing.
   */
  private val other = RecordingDelegate("http://elsewhere.invalid/")

  /**
   * The dispatcher is one shared instance, so a delegate left on it would keep hearing the next
   * tests' calls.
   */
  @After
  fun removeDelegates() {
    dispatcher.removeDelegate(mine)
    dispatcher.removeDelegate(other)
  }

  // A GET answered 200, a POST answered 500 and a call whose server hangs up.
  private fun makeCalls() {
    server.enqueue(MockResponse().setBody("hello"))
    server.enqueue(MockResponse().setResponseCode(500).setBody("broken"))
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
    client.newCall(Request.Builder().url(server.url("/get")).build()).execute().use {
      assertEquals("hello", it.body.string())
    }
    val post = Request.Builder().url(server.url("/post")).post("abc".toRequestBody()).build()
    client.newCall(post).execute().use { assertEquals("broken", it.body.string()) }
    assertThrows(IOException::class.java) {
      client.newCall(Request.Builder().url(server.url("/gone")).build()).execute()
    }
  }

  @Test
  fun callsReachMatchingDelegatesAsStartsAndRecords() {
    server.enqueue(MockResponse().setBody("skipped"))
    val skip = Request.Builder().url(server.url("/skip")).header("Expo-AppMetrics-Skip", "1")
    dispatcher.addDelegate(mine)
    dispatcher.addDelegate(other)
    client.newCall(skip.build()).execute().use { assertEquals("skipped", it.body.string()) }
    // The skip header is removed before the request leaves, and neither a start nor a record of
    // that call reaches the delegate.
    assertNull(server.takeRequest().getHeader("Expo-AppMetrics-Skip"))
    assertTrue(mine.starts.isEmpty() && mine.records.isEmpty())

    makeCalls()
    val urls = listOf("/get", "/post", "/gone").map { server.url(it).toString() }
    assertEquals(urls, mine.starts.map { it.url })
    assertEquals(listOf("GET", "POST", "GET"), mine.starts.map { it.method })
    // Each record carries the uuid of its start, in the same order.
    assertEquals(mine.starts.map { it.uuid }, mine.records.map { it.uuid })
    assertEquals(urls, mine.records.map { it.url })
    assertEquals(listOf("GET", "POST", "GET"), mine.records.map { it.method })
    // The call the server hung up on has no status, only an error.
    assertEquals(listOf(200, 500, null), mine.records.map { it.status })
    assertNull(mine.records[0].error)
    assertNotNull(mine.records[2].error)
    // Only the POST has a body, abc at 3 bytes; the GET calls give null, not 0. Received bytes are
    // hello at 5 and broken at 6, and the failed call has none.
    assertEquals(listOf(null, 3L, null), mine.records.map { it.sentBytes })
    assertEquals(listOf(5L, 6L, null), mine.records.map { it.receivedBytes })
    assertEquals(mine.starts.map { it.fetchStart }, mine.records.map { it.timing.fetchStart })
    for (t in mine.records.map { it.timing }) {
      assertEquals((t.fetchEnd.time - t.fetchStart!!.time).toDouble(), t.durationMs, 1.0)
    }
    assertTrue(other.starts.isEmpty() && other.records.isEmpty())
  }

  @Test
  fun requestsBetweenTwoDatesAreSummarized() {
    Thread.sleep(2) // keeps earlier tests' calls out of this window
    val start = Date()
    dispatcher.addDelegate(mine)
    makeCalls()
    val summary = dispatcher.getRequestsBetween(start, Date())
    assertEquals(3, summary.count)
    // The 500 and the hang-up count as failed. Received is 5 + 6 = 11, and sent is 3, from the
    // POST alone.
    assertEquals(2, summary.failed)
    assertEquals(11L, summary.bytesReceived)
    assertEquals(3L, summary.bytesSent)
    val durations = mine.records.map { it.timing.durationMs }
    assertEquals(durations.sum(), summary.totalDuration, 1e-9)
    assertEquals(durations.max(), summary.slowestDuration!!, 1e-9)
    assertEquals(server.hostName, summary.slowestHost)
    // A window from 0 to 1 ms after the epoch holds no call.
    assertTrue(dispatcher.getRequestsBetween(Date(0), Date(1)).isEmpty)
  }

  @Test
  fun bodyClosedUnreadIsRecordedOnceOnClose() {
    dispatcher.addDelegate(mine)
    server.enqueue(MockResponse().setBody("unread"))
    val response = client.newCall(Request.Builder().url(server.url("/unread")).build()).execute()
    // Nothing is recorded while the body stays open. The record comes on the first close, and the
    // second close adds none.
    assertTrue(mine.records.isEmpty())
    response.close()
    response.close()
    assertEquals(listOf(200), mine.records.map { it.status })
  }
}
