/*
 * One parsed crash file and its conversion to a report, plus the folder that writer and reader
 * share.
 */
package crash

import android.content.Context
import java.io.File
import util.TimestampFormatter

/** One crash written by CrashFileWriter and parsed back by CrashFileReader. */
internal data class CrashFile(
  val file: File,
  val sessionId: String?,
  val pid: Int,
  val timestampMillis: Long,
  val stackTrace: String,
) {
  /**
   * signum and sigName are null because this is a JVM crash. crashedAt comes from the file's time,
   * and sessionId and pid are not carried into the report.
   */
  fun toCrashReport(ingestedAt: String, appVersion: String): CrashReport =
    CrashReport(
      signum = null,
      sigName = null,
      version = appVersion,
      crashedAt = TimestampFormatter.format(timestampMillis),
      ingestedAt = ingestedAt,
      stackTrace = stackTrace,
    )
}

/** The one folder of the app's files that holds crash files. */
internal fun crashDirectory(context: Context): File = File(context.filesDir, "crash_reports")
