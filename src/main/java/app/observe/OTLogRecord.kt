/*
 * Serializable log record with two Long timestamps, a severity number and text, a body and
 * attributes.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * droppedAttributesCount defaults to null, so it may be left out when constructing or decoding.
 */
@Serializable
@SerialName("expo.modules.observe.OTLogRecord")
data class OTLogRecord(
    val timeUnixNano: Long,
    val observedTimeUnixNano: Long,
    val severityNumber: Int,
    val severityText: String,
    val body: OTValue,
    val attributes: List<OTAttribute>,
    val droppedAttributesCount: Int? = null
)
