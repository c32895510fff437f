/*
 * Unit tests for NetworkRequestSummary.summarize and MetricsDispatcher, fed with RequestRecords
 * from the record helper instead of real calls. They check how a summary counts failures, missing
 * bytes and the slowest host, and how many records the dispatcher keeps. They also check which
 * fetch-start window selects those records, and that delegates freed by the garbage collector are
 * dropped.
 */
package expo.modules.appmetrics.networkrequests

import metrics.RequestStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

class MetricsDispatcherTest {
  /**
   * Each record gets a new uuid and GET. fetchStart is passed twice to Timing, after a null, so
   * tests place a record in time by fetchStart alone.
   */
  private fun record(
    url: String,
    durationMs: Double = 1.0,
    status: Int? = 200,
    error: IOException? = null,
    sent: Long? = null,
    received: Long? = null,
    fetchStart: Date = Date()
  ) = RequestRecord(
    UUID.randomUUID(),
    url,
    "GET",
    status,
    error,
    sent,
    received,
    RequestRecord.Timing(null, fetchStart, fetchStart, durationMs)
  )

  @Test
  fun summaryKeepsTheFirstSlowestAndCountsMissingBytesAsZero() {
    val summary =
      NetworkRequestSummary.summarize(
        listOf(
          record("http://a.test/", 100.0, status = 399, sent = 7, received = 10),
          record("http://b.test/", 250.0, status = 400, received = null),
          record("http://c.test/", 250.0, status = null, error = IOException(), sent = null),
          record("not a url", 50.0, sent = 2, received = 5)
        )
      )
    assertEquals(4, summary.count)
    // The 400 and the error with no status fail; 399 does not.
    assertEquals(2, summary.failed)
    // Missing byte counts add as zero: 10 + 0 + 0 + 5 = 15 received, and 7 + 0 + 0 + 2 = 9 sent.
    assertEquals(15L, summary.bytesReceived)
    assertEquals(9L, summary.bytesSent)
    assertEquals(650.0, summary.totalDuration, 0.0)
    // b and c tie at 250; the first in list order is kept, so the host is b.test.
    assertEquals(250.0, summary.slowestDuration!!, 0.0)
    assertEquals("b.test", summary.slowestHost)
    assertNull(NetworkRequestSummary.summarize(listOf(record("not a url"))).slowestHost)
  }

  @Test
  fun dispatcherKeepsTheNewest200RecordsWithInclusiveBounds() {
    val dispatcher = MetricsDispatcher()
    for (ms in 0L..200L) dispatcher.dispatchRequest(record("http://a.test/$ms", fetchStart = Date(ms)))
    // 201 records went in, so the one at 0 ms was dropped. With both bounds inclusive, 0 to 200
    // finds 1 to 200 (200 records), 0 to 0 finds none, and 1 to 2 finds two.
    assertEquals(200, dispatcher.getRequestsBetween(Date(0), Date(200)).count)
    assertEquals(0, dispatcher.getRequestsBetween(Date(0), Date(0)).count)
    assertEquals(2, dispatcher.getRequestsBetween(Date(1), Date(2)).count)
  }

  @Test
  fun deadDelegatesArePrunedAndLiveOnesStillHear() {
    val dispatcher = MetricsDispatcher()
    val live = RecordingDelegate("http://a.test/")
    var dead: RecordingDelegate? = RecordingDelegate("http://a.test/")
    val weak = WeakReference(dead)
    dispatcher.addDelegate(dead!!)
    dispatcher.addDelegate(live)
    dead = null
    // System.gc is only a request, so the loop tries up to 50 times, 10 ms apart, until the weak
    // reference clears.
    for (i in 0 until 50) {
      if (weak.get() == null) break
      System.gc()
      Thread.sleep(10)
    }
    assertNull(weak.get())
    dispatcher.dispatchStart(RequestStart(UUID.randomUUID(), "http://a.test/x", "GET", Date()))
    // The dispatch removed the dead entry, so removing an unknown delegate finds nothing to remove.
    assertFalse(dispatcher.removeDelegate(RecordingDelegate("")))
    assertEquals(1, live.starts.size)
  }
}
