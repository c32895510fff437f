/*
 * Wraps resource log groups and encodes them as a JSON object under a resourceLogs key, optionally
 * pretty-printed.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("expo.modules.observe.OTLogsRequestBody")
data class OTLogsRequestBody(
    private val resourceLogs: List<OTResourceLogs>,
) {
    companion object {}

    fun toJsonString(prettyPrint: Boolean): String {
        // Builds a new Json configuration on every call.
        return Json { this.prettyPrint = prettyPrint }.encodeToString(serializer(), this)
    }
}
