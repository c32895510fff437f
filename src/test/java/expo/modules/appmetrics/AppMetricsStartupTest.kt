/*
 * Checks two startups in a row. start adds MetricsInterceptor.instance and
 * MetricsEventListener.factory to the OkHttp builder it is given, and stores a record under the id
 * it returns. An uncaught exception thrown after that start appears on the next start as the only
 * crash row, tied to the first run's id.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.networkrequests.MetricsEventListener
import expo.modules.appmetrics.networkrequests.MetricsInterceptor
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppMetricsStartupTest {
  @Test
  fun startOpensTheRunHooksTheClientAndStoresTheLastRunsCrash() = runBlocking {
    val context = RuntimeEnvironment.getApplication()
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    val startup = AppMetricsStartup(context)
    val builder = OkHttpClient.Builder()
    val first = startup.start(builder)
    assertTrue(MetricsInterceptor.instance in builder.interceptors())
    assertSame(MetricsEventListener.factory, builder.build().eventListenerFactory)
    assertEquals(first, startup.storage.getRecordsByName(first)!!.id)

    // join returns only after the dying thread has run its uncaught-exception handler, so the
    // crash is handled before the second start.
    Thread { throw IllegalStateException("boom") }.apply { start(); join() }
    val second = AppMetricsStartup(context).start(OkHttpClient.Builder())

    val report = startup.storage.getLatestRecord().single()
    assertEquals(first, report.sessionId)
    assertTrue(report.payload.contains("IllegalStateException: boom"))
    assertEquals(second, startup.storage.getRecordsByName(second)!!.id)
  }
}
