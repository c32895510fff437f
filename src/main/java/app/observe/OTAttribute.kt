/*
 * Holds one named attribute whose value is an OTValue variant, serializable with
 * kotlinx.serialization, with equality and hashing over both key and value so that lists of
 * attributes compare by content.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Key-value pair. Value is a variant OTValue, not a flat string. */
@Serializable
@SerialName("expo.modules.observe.OTAttribute")
class OTAttribute(
    val key: String,
    val value: OTValue,
) {
    companion object {
        /** Attribute with a string value. */
        fun ofString(key: String, rawValue: String): OTAttribute {
            // ofString("k", "v") equals OTAttribute("k", StringValue("v")), because StringValue
            // compares by its text.
            return OTAttribute(key, OTValue.StringValue(rawValue))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OTAttribute) return false
        if (key != other.key) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String = "OTAttribute(key=$key, value=$value)"
}
