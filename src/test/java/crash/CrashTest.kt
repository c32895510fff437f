/*
 * Tests the crash path under Robolectric. CrashHandler must write a crash file and still hand the
 * throwable on. At next start, the processor must turn crash files and the system's exit records
 * into stored reports tied to sessions. The tests also cover persistCrashReport's rules for
 * attaching a report to a record and how CrashFileReader treats unreadable or expired files.
 * Storage is cleared before each test so report counts start at zero.
 */
package crash

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import expo.modules.appmetrics.storage.MetricsStorage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import la.DeviceIdResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CrashTest {
  private val context = RuntimeEnvironment.getApplication()
  private val storage = MetricsStorage(context)
  private val now = System.currentTimeMillis()

  @Before
  fun clear() = runBlocking { storage.clearAll() }

  @Test
  fun uncaughtExceptionLeavesACrashFileThenThePreviousHandlerRuns() {
    var handedOn: Throwable? = null
    // Set before install, so there is a previous handler to receive the throwable.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
    CrashHandler.install(CrashFileWriter(context))
    CrashHandler.setSessionId("session-1")
    val boom = IllegalStateException("boom")
    // The thread name appears in the stack trace header checked below. join waits until the
    // handler has run.
    Thread { throw boom }.apply { name = "worker"; start(); join() }

    assertSame(boom, handedOn)
    // Expects exactly one file, holding the session id, this process's pid and a time between test
    // start and now.
    val file = CrashFileReader(context).listCrashFiles().single()
    assertEquals("session-1", file.sessionId)
    assertEquals(android.os.Process.myPid(), file.pid)
    assertTrue(file.timestampMillis in now..System.currentTimeMillis())
    assertTrue(file.stackTrace.startsWith("Exception in thread \"worker\" java.lang.IllegalStateException: boom"))
  }

  @Test
  fun aFailingWriterStillHandsOnToThePreviousHandler() {
    // A plain file takes the crash folder's place, so writing the crash file fails.
    crashDirectory(context).apply { parentFile!!.mkdirs(); writeText("a file where the folder should be") }
    var handedOn: Throwable? = null
    val handler = CrashHandler(CrashFileWriter(context), { _, e -> handedOn = e })
    val boom = RuntimeException("boom")
    // Even though the write fails, the throwable still reaches the previous handler.
    handler.uncaughtException(Thread.currentThread(), boom)
    assertSame(boom, handedOn)
  }

  @Test
  fun nextStartStoresOneReportPerCrashAttachedToItsSession() = runBlocking {
    storage.createRecord(id = "crashed", name = "crashed", sessionId = "an earlier install")
    storage.createRecord(id = "current", name = "current")
    val writer = CrashFileWriter(context)
    // Writes two files: pid 101 has a session with a record, and pid 102 has a session that has
    // none.
    writer.write(RuntimeException("first"), "main", "crashed", 101, now - 60_000)
    writer.write(RuntimeException("second"), "main", "unknown session", 102, now - 30_000)
    val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
    fun exit(reason: Int, pid: Int, at: Long, status: Int = 0, description: String? = null) =
      activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(Application.getProcessName())
        .setReason(reason).setPid(pid).setTimestamp(at).setStatus(status).setDescription(description).build())
    // Adds three exit records: a JVM crash with pid 101, matching the first file; a native crash
    // with signal 11 and no file; and a user-requested exit, which is not a crash.
    exit(ApplicationExitInfo.REASON_CRASH, 101, now - 59_000)
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 103, now - 20_000, status = 11, description = "SIGSEGV")
    exit(ApplicationExitInfo.REASON_USER_REQUESTED, 104, now - 10_000)

    // The lambda stores each report with this install's device id, and "1.2.3" becomes the
    // report's version.
    val processor = ExitRecordProcessor(CrashFileReader(context), ApplicationExitInfoProvider(context), LastProcessedExitStore(context), "1.2.3") {
        crashSessionId, type, event -> persistCrashReport(storage, DeviceIdResolver.resolve(context), crashSessionId, type, event)
    }
    processor.processExits()

    val reports = storage.getLatestRecord()
    // Three reports are expected: the two files plus the native exit. The pid-101 exit adds
    // nothing beyond its file, and the user exit adds nothing.
    assertEquals(3, reports.size)
    val bySession = reports.associate { it.sessionId to Json.decodeFromString(CrashReport.serializer(), it.payload) }
    assertTrue(bySession.getValue("crashed").stackTrace!!.contains("RuntimeException: first"))
    // The file whose session is unknown is stored with a null session id.
    assertTrue(bySession.getValue(null).stackTrace!!.contains("RuntimeException: second"))
    // The native exit has no session of its own, so it attaches to the "current" record.
    val native = bySession.getValue("current")
    assertEquals(11, native.signum)
    assertEquals("SIGSEGV", native.sigName)
    assertEquals("1.2.3", native.version)
    // The payload's ingestedAt equals the stored createdAt.
    assertEquals(native.ingestedAt, reports.first { it.sessionId == "current" }.createdAt)
    // Crash files are removed once they are processed.
    assertTrue(CrashFileReader(context).listCrashFiles().isEmpty())

    // A second run finds nothing new and adds no reports.
    processor.processExits()
    assertEquals(3, storage.getLatestRecord().size)
  }

  @Test
  fun anExitRecordAttachesOnlyToACurrentRecordWithoutAReport() = runBlocking {
    storage.createRecord(id = "current", name = "current", sessionId = "device")
    val event = CrashReport(11, "SIGSEGV", "1", "2026-01-01T00:00:00.000Z", "2026-01-02T00:00:00.000Z")
    // Stores two exit-record reports and one JVM file report, none with a session of its own.
    persistCrashReport(storage, "device", null, ReportType.EXIT_RECORD, event)
    persistCrashReport(storage, "device", null, ReportType.EXIT_RECORD, event)
    persistCrashReport(storage, "device", null, ReportType.JVM_FILE, event)
    // Only the first exit record attaches to "current". The second finds that record already has a
    // report, and the JVM file report does not attach, so both stay null. The sort puts the nulls
    // last.
    assertEquals(listOf("current", null, null), storage.getLatestRecord().map { it.sessionId }.sortedBy { it == null })
  }

  @Test
  fun unparsableAndExpiredCrashFilesAreStale() {
    val reader = CrashFileReader(context)
    reader.ensureReady()
    // 8 * 24 * 3600_000 ms is eight days, so "old" is past expiry while "fresh" is not. The torn
    // file holds only a pid line.
    CrashFileWriter(context).write(RuntimeException("old"), "main", null, 1, now - 8 * 24 * 3600_000L)
    CrashFileWriter(context).write(RuntimeException("fresh"), "main", null, 2, now)
    crashDirectory(context).resolve("torn.txt").writeText("pid=3\n")
    // Only the fresh file, pid 2, is listed; the expired and torn files are left out.
    assertEquals(listOf(2), reader.listCrashFiles().map { it.pid })
    reader.removeStale()
    // removeStale deletes the expired and torn files, leaving one.
    assertEquals(1, crashDirectory(context).list()!!.size)
    // A file written with a null session reads back with a null sessionId.
    assertNull(reader.listCrashFiles().single().sessionId)
  }
}
