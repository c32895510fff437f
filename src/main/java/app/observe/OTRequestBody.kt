/*
 * Wraps events under a resourceMetrics key and encodes them as JSON, optionally pretty-printed.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("expo.modules.observe.OTRequestBody")
data class OTRequestBody(
    private val resourceMetrics: List<OTEvent>
) {
    companion object {}

    fun toJsonString(prettyPrint: Boolean): String {
        // Builds a new Json configuration on every call.
        return Json { this.prettyPrint = prettyPrint }.encodeToString(serializer(), this)
    }
}
