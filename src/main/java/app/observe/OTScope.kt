/*
 * Serializable name and version pair, reused by both the scope log and scope metric batches.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTScope")
data class OTScope(
    val name: String,
    val version: String,
)
