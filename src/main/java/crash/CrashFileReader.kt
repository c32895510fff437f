/*
 * Lists, parses and deletes the files in the shared crash folder. parse splits a file at its first
 * blank line, reads key=value headers from the part before it, and takes the rest as the stack
 * trace. A file missing pid, timestampMillis or trace parses to null. Listing never deletes
 * anything; callers remove files through delete() or removeStale().
 */
package crash

import android.content.Context
import java.io.File

/**
 * Reads the crash files CrashFileWriter leaves. A file that can't be parsed, or is older than the
 * reports are kept (seven days), is stale: it is never listed, and removeStale deletes it.
 */
internal class CrashFileReader(context: Context) {
  private val directory = crashDirectory(context)

  fun ensureReady() {
    directory.mkdirs()
  }

  /**
   * Gives only parsable, unexpired files, oldest first.
   */
  fun listCrashFiles(): List<CrashFile> =
    files().mapNotNull { parse(it) }.filter { !isExpired(it) }.sortedBy { it.timestampMillis }

  fun delete(file: CrashFile) {
    file.file.delete()
  }

  fun removeStale() {
    for (file in files()) {
      val parsed = parse(file)
      if (parsed == null || isExpired(parsed)) file.delete()
    }
  }

  /**
   * listFiles() gives null when the folder is missing, which becomes an empty list.
   */
  private fun files(): List<File> = directory.listFiles()?.filter { it.isFile }.orEmpty()

  /**
   * Strictly greater: a file exactly seven days old is kept, and one eight days old is expired.
   */
  private fun isExpired(file: CrashFile) = System.currentTimeMillis() - file.timestampMillis > MAX_AGE_MILLIS

  private fun parse(file: File): CrashFile? {
    val text = runCatching { file.readText() }.getOrNull() ?: return null
    val split = text.indexOf("\n\n")
    if (split < 0) return null
    // "pid=42" maps to "pid" to "42"; a line with no '=' maps to an empty value.
    val header = text.substring(0, split).lines().associate { it.substringBefore('=') to it.substringAfter('=', "") }
    return CrashFile(
      file = file,
      sessionId = header["sessionId"]?.ifEmpty { null },
      pid = header["pid"]?.toIntOrNull() ?: return null,
      timestampMillis = header["timestampMillis"]?.toLongOrNull() ?: return null,
      stackTrace = text.substring(split + 2).ifEmpty { return null },
    )
  }

  private companion object {
    /**
     * 604,800,000 ms.
     */
    const val MAX_AGE_MILLIS = 7 * 24 * 60 * 60 * 1000L
  }
}
