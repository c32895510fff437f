/*
 * Serializable grouping of resource metadata, its per-scope log batches and a schema URL string.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTResourceLogs")
data class OTResourceLogs(
    val resource: OTMetadata,
    val scopeLogs: List<OTScopeLogs>,
    val schemaUrl: String,
)
