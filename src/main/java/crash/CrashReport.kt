package crash

import kotlinx.serialization.Serializable

/**
 * A stored crash report. signum is set for native crashes and signals; stackTrace for a JVM crash.
 * Times are in the sortable text form of TimestampFormatter.
 */
@Serializable
internal data class CrashReport(
  val signum: Int?,
  val sigName: String?,
  val version: String,
  val crashedAt: String,
  val ingestedAt: String,
  val stackTrace: String? = null,
)
