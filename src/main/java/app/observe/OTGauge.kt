/*
 * Serializable gauge holding only a list of data points.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTGauge")
data class OTGauge(
    val dataPoints: List<OTDataPoint>
)
