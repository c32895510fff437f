package expo.modules.appmetrics.networkrequests

import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * One finished HTTP call. `status` is null when the call failed with `error`; a byte count is null
 * when it is unknown.
 */
data class RequestRecord(
  val uuid: UUID,
  val url: String,
  val method: String,
  val status: Int?,
  val error: IOException?,
  val sentBytes: Long?,
  val receivedBytes: Long?,
  val timing: Timing
) {
  // `phases` is null when the event listener saved nothing for the call.
  data class Timing(
    val phases: MetricsEventListener.PhaseTimings?,
    val fetchStart: Date?,
    val fetchEnd: Date,
    val durationMs: Double
  )
}
