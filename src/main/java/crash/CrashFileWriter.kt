/*
 * Writes each crash as a text file in the layout CrashFileReader parses, creating the folder when
 * needed. The file name comes from the time and pid, so two crashes with the same millisecond and
 * pid write to one file.
 */
package crash

import android.content.Context

/**
 * Writes one plain text file per crash: "key=value" header lines (sessionId, pid, timestampMillis),
 * a blank line, then the stack trace in the JVM's own form, which names the thread.
 */
internal class CrashFileWriter(context: Context) {
  private val directory = crashDirectory(context)

  fun write(throwable: Throwable, threadName: String, sessionId: String?, pid: Int, epochMillis: Long) {
    directory.mkdirs()
    val text = buildString {
      // A null sessionId is written empty and read back as null.
      append("sessionId=").append(sessionId.orEmpty()).append('\n')
      append("pid=").append(pid).append('\n')
      append("timestampMillis=").append(epochMillis).append('\n')
      append('\n')
      append("Exception in thread \"").append(threadName).append("\" ").append(throwable.stackTraceToString())
    }
    // E.g. epochMillis 5000 and pid 42 give crash-5000-42.txt.
    directory.resolve("crash-$epochMillis-$pid.txt").writeText(text)
  }
}
