/*
 * Passes both calls straight to Timing, so its text is exactly what storage writes.
 */
package util

import ua.Timing

/** Times in the sortable text form of the storage tables, e.g. "2026-01-02T03:04:05.006Z". */
internal object TimestampFormatter {
  fun format(millis: Long): String = Timing.format(millis)

  fun now(): String = Timing.now()
}
