/*
 * Reads this package's historical process exit reasons, keeps those from the current process name
 * and maps them to ExitRecord values; below API level R, or when any error is thrown, it returns
 * an empty list.
 */
package crash

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

internal class ApplicationExitInfoProvider(
  private val context: Context,
) : ExitInfoProvider {
  override fun getExitRecords(): List<ExitRecord> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    return try {
      loadExitReasons()
    } catch (_: Throwable) {
      emptyList()
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun loadExitReasons(): List<ExitRecord> {
    val activityManager = context.getSystemService(android.app.ActivityManager::class.java) ?: return emptyList()
    val currentProcessName = Application.getProcessName()
    // Passing pid 0 and max 0 asks for records of every pid with no count limit; the filter then
    // drops the package's other processes.
    val records = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
      .filter { it.processName == currentProcessName }
    return records.map {
      ExitRecord(
        reason = it.reason,
        status = it.status,
        description = it.description,
        timestampMillis = it.timestamp,
        pid = it.pid,
      )
    }
  }
}
