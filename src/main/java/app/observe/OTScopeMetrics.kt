/*
 * Serializable batch pairing one OTScope with its list of metrics, the metric counterpart of
 * OTScopeLogs.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTScopeMetrics")
data class OTScopeMetrics(
    val scope: OTScope,
    val metrics: List<OTMetric>,
)
