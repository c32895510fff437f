/*
 * Holds one process exit reported by the platform and decides whether it counts as a crash, how it
 * is keyed for deduplication and how it becomes a CrashReport.
 */
package crash

import android.app.ApplicationExitInfo
import kotlin.math.abs
import util.TimestampFormatter

internal data class ExitRecord(
  val reason: Int,
  val status: Int,
  val description: String?,
  val timestampMillis: Long,
  val pid: Int,
) {
  val isCrash: Boolean
    get() =
      reason == ApplicationExitInfo.REASON_CRASH ||
        reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
        reason == ApplicationExitInfo.REASON_SIGNALED

  /**
   * For example, timestamp 5000, pid 42 and reason 4 give "5000:42:4".
   */
  val dedupKey: String get() = "$timestampMillis:$pid:$reason"

  fun toEvent(ingestedAt: String, appVersion: String): CrashReport =
    CrashReport(
      signum = if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_SIGNALED) status else null,
      sigName = description,
      version = appVersion,
      crashedAt = TimestampFormatter.format(timestampMillis),
      ingestedAt = ingestedAt,
    )

  // Same process and written within one minute of the exit.
  fun matchesFile(file: CrashFile): Boolean =
    pid == file.pid && abs(timestampMillis - file.timestampMillis) <= 60_000L
}
