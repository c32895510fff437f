/*
 * Sets up one run of the app, and the steps run in a set order. First a record is created whose id
 * and name are a fresh UUID, and the crash handler gets that id before it is installed. Only then
 * are earlier crashes processed: the crash files and system exit records become stored reports,
 * tied to both the device id and the crashed session. Old logs and metrics are pruned after that,
 * and the HTTP hooks are added last. start() suspends until the storage work is done.
 */
package expo.modules.appmetrics

import android.content.Context
import crash.ApplicationExitInfoProvider
import crash.CrashFileReader
import crash.CrashFileWriter
import crash.CrashHandler
import crash.ExitRecordProcessor
import crash.LastProcessedExitStore
import crash.persistCrashReport
import expo.modules.appmetrics.networkrequests.MetricsEventListener
import expo.modules.appmetrics.networkrequests.MetricsInterceptor
import expo.modules.appmetrics.storage.MetricsStorage
import la.DeviceIdResolver
import okhttp3.OkHttpClient

/**
 * What the host calls at app start: opens this run's session record, captures crashes from now on,
 * stores the last run's crashes as reports, prunes what is older than seven days, and hooks the HTTP
 * call metrics into the app's client.
 */
class AppMetricsStartup(private val context: Context) {
  val storage = MetricsStorage(context)

  /** Returns this run's session id: the id and name of its record, and the id crash files carry. */
  suspend fun start(clientBuilder: OkHttpClient.Builder): String {
    val sessionId = storage.createRandomUuid()
    storage.createRecord(id = sessionId, name = sessionId)
    // Set before install(), so even a crash right after installation writes its file with this
    // session's id.
    CrashHandler.setSessionId(sessionId)
    CrashHandler.install(CrashFileWriter(context))

    val deviceSessionId = DeviceIdResolver.resolve(context)
    ExitRecordProcessor(
      CrashFileReader(context),
      ApplicationExitInfoProvider(context),
      LastProcessedExitStore(context),
      context.packageManager.getPackageInfo(context.packageName, 0).versionName,
    ) { crashSessionId, type, event ->
      persistCrashReport(storage, deviceSessionId, crashSessionId, type, event)
    }.processExits()

    storage.pruneExpiredLogs()
    storage.deleteMetricsOlderThanSevenDays()
    // Changes the builder in place, so only clients built from it after this call are measured.
    clientBuilder.addInterceptor(MetricsInterceptor.instance).eventListenerFactory(MetricsEventListener.factory)
    return sessionId
  }
}
