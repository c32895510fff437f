/*
 * Installs a process-wide uncaught exception handler that writes a crash file through
 * CrashFileWriter, stamped with the shared session id, pid and clock time, then passes the
 * exception on to whatever default handler was set before install.
 */
package crash

import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean

internal class CrashHandler(
  private val fileWriter: CrashFileWriter,
  private val delegate: Thread.UncaughtExceptionHandler?,
  private val pidProvider: () -> Int = { Process.myPid() },
  private val clock: () -> Long = { System.currentTimeMillis() },
) : Thread.UncaughtExceptionHandler {
  override fun uncaughtException(thread: Thread, throwable: Throwable) {
    try {
      fileWriter.write(
        throwable = throwable,
        threadName = thread.name,
        sessionId = sessionId,
        pid = pidProvider(),
        epochMillis = clock(),
      )
    } catch (_: Throwable) {
      // The previous handler still runs when writing fails; the return keeps it from being called
      // a second time below.
      delegate?.uncaughtException(thread, throwable)
      return
    }

    delegate?.uncaughtException(thread, throwable)
  }

  companion object {
    @Volatile private var sessionId: String? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private val installed = AtomicBoolean(false)

    fun currentSessionId(): String? = sessionId

    fun setSessionId(id: String?) {
      sessionId = id
    }

    fun install(fileWriter: CrashFileWriter) {
      // Only the first call installs; later calls, even with a different writer, are ignored.
      if (!installed.compareAndSet(false, true)) return

      previousHandler = Thread.getDefaultUncaughtExceptionHandler()
      Thread.setDefaultUncaughtExceptionHandler(CrashHandler(fileWriter, previousHandler))
    }
  }
}
