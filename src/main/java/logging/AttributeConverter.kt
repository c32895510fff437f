/*
 * Turns a JSON object held as text into plain Kotlin maps, lists and scalars. toValue recurses
 * through nested objects and arrays. Text that is not valid JSON makes parseToJsonElement throw,
 * and convert passes that exception on.
 */
package logging

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object AttributeConverter {
    /**
     * A JSON object as text to a map of strings, numbers (Long when whole, else Double), booleans,
     * nulls, lists and maps. Null when there is no text or it is not an object.
     */
    fun convert(json: String?): Map<String, Any?>? =
        json?.let { Json.parseToJsonElement(it) as? JsonObject }?.mapValues { toValue(it.value) }

    /**
     * Strings keep their text even when it looks numeric, so "5" stays a String. Other primitives
     * are tried as boolean, then whole number, then double. For example, 3 becomes 3L, while 3.0
     * and 3.5 become Doubles.
     */
    private fun toValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { toValue(it.value) }
        is JsonArray -> element.map { toValue(it) }
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
}
