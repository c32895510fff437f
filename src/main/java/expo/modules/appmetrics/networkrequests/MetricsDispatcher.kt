/*
 * Keeps a process-wide history of finished network request records and sends request start and
 * completion events to registered delegates. Delegates are held only through weak references, so
 * one that nothing else references is dropped on the next add, dispatch or remove. The lock guards
 * both the delegate list and the bounded history, while delegate callbacks run after the lock is
 * released, on the thread that dispatched. getRequestsBetween reads the same history to summarize
 * a time window.
 */
package expo.modules.appmetrics.networkrequests

import metrics.MetricsDelegate
import metrics.RequestStart
import java.lang.ref.WeakReference
import java.util.Date

class MetricsDispatcher {
  companion object {
    private val shared = MetricsDispatcher()
    val instance: MetricsDispatcher
      get() = shared
  }

  /**
   * Cap on the history: with 200 records stored, adding a 201st evicts the oldest, so
   * getRequestsBetween only ever sees the latest 200.
   */
  private val maxRequests = 200
  private val lock = Any()
  private val recentRequests = ArrayDeque<RequestRecord>()
  private val delegates = mutableListOf<WeakReference<MetricsDelegate>>()

  /**
   * Appends without checking for duplicates, so registering the same delegate twice gives two
   * entries and two callbacks per matching event; the returned value is the list's add result.
   */
  fun addDelegate(delegate: MetricsDelegate): Boolean =
    synchronized(lock) {
      // Clean up dead references
      delegates.removeAll { it.get() == null }
      delegates.add(WeakReference(delegate))
    }

  fun dispatchRequest(request: RequestRecord) {
    // Copies strong references under the lock and calls delegates outside it, so a slow delegate
    // doesn't hold up other threads dispatching or registering.
    val activeDelegates =
      synchronized(lock) {
        recentRequests.addLast(request)
        while (recentRequests.size > maxRequests) {
          recentRequests.removeFirst()
        }
        delegates.removeAll { it.get() == null }
        delegates.mapNotNull { it.get() }
      }
    for (delegate in activeDelegates) {
      // Only delegates whose matches accepts this URL and method are notified.
      if (delegate.matches(request.url, request.method)) {
        delegate.onRequestRecorded(request)
      }
    }
  }

  fun dispatchStart(request: RequestStart) {
    val activeDelegates =
      synchronized(lock) {
        // Clean up dead references before dispatching
        delegates.removeAll { it.get() == null }
        delegates.mapNotNull { it.get() }
      }

    for (delegate in activeDelegates) {
      if (delegate.matches(request.url, request.method)) {
        delegate.onRequestStarted(request)
      }
    }
  }

  /**
   * Compares by identity, so every entry for this delegate is removed; returns true if anything
   * was removed, including only cleared references.
   */
  fun removeDelegate(delegate: MetricsDelegate): Boolean =
    synchronized(lock) {
      // Remove both the specific delegate and any dead references
      delegates.removeAll {
        val current = it.get()
        current === delegate || current == null
      }
    }

  fun getRequestsBetween(
    start: Date,
    end: Date
  ): NetworkRequestSummary {
    val filtered: List<RequestRecord> =
      synchronized(lock) {
        recentRequests.filter { request ->
          val fetchStart = request.timing.fetchStart
          // Both bounds are inclusive, and records without a fetchStart are never counted.
          fetchStart != null && !fetchStart.before(start) && !fetchStart.after(end)
        }
      }
    return NetworkRequestSummary.summarize(filtered)
  }
}
