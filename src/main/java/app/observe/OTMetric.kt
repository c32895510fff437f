/*
 * Serializable metric record that pairs a name and unit with one gauge.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTMetric")
data class OTMetric(
    private val unit: String,
    private val name: String,
    private val gauge: OTGauge,
) {
    companion object {}
}
