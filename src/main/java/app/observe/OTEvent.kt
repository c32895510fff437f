/*
 * Serializable event bundling resource metadata, a list of scope metrics and a schema URL string.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTEvent")
data class OTEvent(
    val resource: OTMetadata,
    val scopeMetrics: List<OTScopeMetrics>,
    val schemaUrl: String
)
