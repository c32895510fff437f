/*
 * Serializable service reply whose partialSuccess defaults to null, so decoding accepts a body
 * that omits it.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTServiceResponse")
data class OTServiceResponse(
    val partialSuccess: OTPartialSuccess? = null,
)
