/*
 * Serializable holder for a list of attributes; the private field is still encoded.
 */
package app.observe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expo.modules.observe.OTMetadata")
data class OTMetadata(private val attributes: List<OTAttribute>) {
    companion object {}
}
