/*
 * Serializable pair of a string key and an OTValue value.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTKeyValue")
data class OTKeyValue(
    val key: String,
    val value: OTValue
)
