/*
 * Marks which source a stored crash report came from.
 */
package crash

/** Where a stored crash report came from: a crash file of the JVM handler, or a system exit record. */
internal enum class ReportType {
  JVM_FILE,
  EXIT_RECORD,
}
