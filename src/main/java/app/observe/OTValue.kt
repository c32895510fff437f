/*
 * Models an attribute value as a closed set of variants: string, 64-bit integer, double, boolean,
 * a list of nested values, or a list of key-value attributes, so values can nest to any depth.
 * Serialization goes through OTValueSerializer instead of a generated serializer. Each variant
 * compares equal only to its own type, so IntValue(1) never equals DoubleValue(1.0), and toString
 * prints a short tag naming the variant.
 */
package app.observe

import kotlinx.serialization.Serializable

/** Variant value type. */
@Serializable(with = OTValueSerializer::class)
sealed class OTValue {
    companion object

    class StringValue(
        val value: String,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StringValue) return false
            if (value != other.value) return false
            return true
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "Str(value=$value)"
    }

    class IntValue(
        val value: Long,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IntValue) return false
            return value == other.value
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "Int64(value=$value)"
    }

    class DoubleValue(
        val value: Double,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DoubleValue) return false
            // Two NaN values compare equal here while 0.0 and -0.0 do not, which keeps equals
            // consistent with value.hashCode().
            return value.compareTo(other.value) == 0
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "Dbl(value=$value)"
    }

    class BoolValue(
        val value: Boolean,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BoolValue) return false
            return value == other.value
        }

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "Bln(value=$value)"
    }

    class ArrayValue(
        val values: List<OTValue>,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ArrayValue) return false
            // List equality calls each element's equals, so nested arrays compare structurally and
            // element order matters.
            if (values != other.values) return false
            return true
        }

        override fun hashCode(): Int = values.hashCode()

        override fun toString(): String = "Arr(values=$values)"
    }

    class KvListValue(
        val values: List<OTAttribute>,
    ) : OTValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is KvListValue) return false
            // Attribute lists are compared in order, so the same pairs in a different order are
            // unequal, and duplicate keys are kept and compared as they are.
            if (values != other.values) return false
            return true
        }

        override fun hashCode(): Int = values.hashCode()

        override fun toString(): String = "KvList(values=$values)"
    }
}
