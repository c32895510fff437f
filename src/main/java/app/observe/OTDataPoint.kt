/*
 * Holds one timestamped double sample with its attributes, serializable with
 * kotlinx.serialization; equality compares all three fields, with the attribute list compared
 * element by element in order.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Data point with a timestamp, a double value and attributes. */
@Serializable
@SerialName("expo.modules.observe.OTDataPoint")
class OTDataPoint(
    val timeUnixNano: Long,
    val asDouble: Double,
    val attributes: List<OTAttribute>,
) {
    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OTDataPoint) return false
        if (timeUnixNano != other.timeUnixNano) return false
        // Using compareTo rather than != makes NaN equal to NaN and makes 0.0 unequal to -0.0,
        // which matches how asDouble.hashCode() treats those values.
        if (asDouble.compareTo(other.asDouble) != 0) return false
        if (attributes != other.attributes) return false
        return true
    }

    override fun hashCode(): Int {
        var result = timeUnixNano.hashCode()
        result = 31 * result + asDouble.hashCode()
        result = 31 * result + attributes.hashCode()
        return result
    }

    override fun toString(): String =
        "OTDataPoint(timeUnixNano=$timeUnixNano, asDouble=$asDouble, attributes=$attributes)"
}
