package metrics

import java.util.Date
import java.util.UUID

// The record that ends the same call carries the same uuid.
data class RequestStart(
  val uuid: UUID,
  val url: String,
  val method: String,
  val fetchStart: Date
)
