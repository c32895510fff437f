/*
 * Partial-success record whose fields default to null, so absent keys still decode.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTPartialSuccess")
data class OTPartialSuccess(
    private val rejectedDataPoints: Int? = null,
    private val rejectedLogRecords: Int? = null,
    val errorMessage: String? = null
) {
    companion object {}

    /**
     * Nulls count as zero, so 3 data points and null log records give 3.
     */
    fun getRejectedTotal(): Int {
        return (rejectedDataPoints ?: 0) + (rejectedLogRecords ?: 0)
    }
}
