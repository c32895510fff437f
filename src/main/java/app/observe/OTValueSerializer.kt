/*
 * Turns an OTValue into an OTLP/JSON AnyValue and back, and works only on JSON trees, so any
 * encoder or decoder other than kotlinx JSON is refused. serialize builds a JsonObject with
 * toJson, and deserialize reads a whole JsonElement and hands it to fromJson. Both functions
 * recurse through arrays using the same functions. Key-value lists go through the OTAttribute list
 * serializer, using the Json instance of the running encoder or decoder. Every value is an object
 * with exactly one key, and that key picks the variant.
 */
package app.observe

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Encodes an OTValue as an OTLP/JSON AnyValue: one key naming the kind (stringValue, intValue,
 * doubleValue, boolValue, arrayValue, kvlistValue). intValue is written as a decimal string, as
 * OTLP/JSON does for 64-bit integers, and read back from a string or a number.
 */
object OTValueSerializer : KSerializer<OTValue> {
    /**
     * Built once and used for kvlistValue in both directions, so attribute lists keep
     * OTAttribute's own form.
     */
    private val attributes = ListSerializer(OTAttribute.serializer())

    /**
     * No elements are declared, because the value is written as a ready-made JsonElement rather
     * than field by field.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("app.observe.OTValue")

    override fun serialize(encoder: Encoder, value: OTValue) {
        // A cast that fails throws at once, before anything is written.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("OTValue is encoded as JSON only")
        jsonEncoder.encodeJsonElement(toJson(jsonEncoder.json, value))
    }

    override fun deserialize(decoder: Decoder): OTValue {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("OTValue is decoded from JSON only")
        return fromJson(jsonDecoder.json, jsonDecoder.decodeJsonElement())
    }

    /**
     * Worked examples: IntValue(42) becomes {"intValue":"42"}, and ArrayValue([BoolValue(true)])
     * becomes {"arrayValue":{"values":[{"boolValue":true}]}}.
     */
    private fun toJson(json: Json, value: OTValue): JsonObject = when (value) {
        is OTValue.StringValue -> kind("stringValue", JsonPrimitive(value.value))
        is OTValue.IntValue -> kind("intValue", JsonPrimitive(value.value.toString()))
        is OTValue.DoubleValue -> kind("doubleValue", JsonPrimitive(value.value))
        is OTValue.BoolValue -> kind("boolValue", JsonPrimitive(value.value))
        is OTValue.ArrayValue -> kind("arrayValue", kind("values", JsonArray(value.values.map { toJson(json, it) })))
        is OTValue.KvListValue -> kind("kvlistValue", kind("values", json.encodeToJsonElement(attributes, value.values)))
    }

    /**
     * The key of the one entry picks the variant. For intValue, the primitive's content is "42"
     * whether the JSON held "42" or 42, and toLong then parses it. Content that is not an integer,
     * such as "4.2", throws.
     */
    private fun fromJson(json: Json, element: JsonElement): OTValue {
        // singleOrNull gives null for {}, for an object with two keys and for anything that is not
        // an object, so all three throw.
        val entry = (element as? JsonObject)?.entries?.singleOrNull()
            ?: throw SerializationException("An AnyValue holds exactly one kind: $element")
        val content = entry.value
        return when (entry.key) {
            "stringValue" -> OTValue.StringValue(content.jsonPrimitive.content)
            "intValue" -> OTValue.IntValue(content.jsonPrimitive.content.toLong())
            "doubleValue" -> OTValue.DoubleValue(content.jsonPrimitive.double)
            "boolValue" -> OTValue.BoolValue(content.jsonPrimitive.boolean)
            "arrayValue" -> OTValue.ArrayValue(values(content).map { fromJson(json, it) })
            "kvlistValue" -> OTValue.KvListValue(json.decodeFromJsonElement(attributes, values(content)))
            else -> throw SerializationException("Unknown AnyValue kind: ${entry.key}")
        }
    }

    /**
     * A missing "values" key reads as an empty array, so {"arrayValue":{}} decodes to an empty
     * ArrayValue. Content that is not an object makes jsonObject throw.
     */
    private fun values(content: JsonElement): JsonArray = content.jsonObject["values"]?.jsonArray ?: JsonArray(emptyList())

    /**
     * Wraps a value in a one-key object, which is the shape of every AnyValue and of the inner
     * {"values":…} wrapper.
     */
    private fun kind(key: String, value: JsonElement) = JsonObject(mapOf(key to value))
}
