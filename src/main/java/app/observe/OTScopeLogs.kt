/*
 * Serializable batch pairing one OTScope with its list of log records, nested inside
 * OTResourceLogs.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTScopeLogs")
data class OTScopeLogs(
    val scope: OTScope,
    val logRecords: List<OTLogRecord>,
)
