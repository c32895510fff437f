/*
 * Holds an ID token and an access token as one immutable value; native code builds it through the
 * private static fromCpp, and equality and hashing compare both strings by content.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * A struct which can be represented as a JavaScript object (GetTokensResponse).
 */
@Keep
@Suppress(
  "RedundantVisibilityModifier", "RedundantUnitReturnType", "ConvertSecondaryConstructorToPrimary",
  "unused", "UNUSED_PARAMETER"
)
data class GetTokensResponse
@DoNotStrip
@Keep
constructor(
  @DoNotStrip
  @Keep
  val idToken: String,
  @DoNotStrip
  @Keep
  val accessToken: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GetTokensResponse) return false
    return Objects.deepEquals(this.idToken, other.idToken) && Objects.deepEquals(this.accessToken, other.accessToken)
  }

  override fun hashCode(): Int {
    // Hashes the same two fields that equals compares, so equal instances get equal hashes.
    return arrayOf<Any?>(idToken, accessToken).contentDeepHashCode()
  }
  
  companion object {
    /**
     * JvmStatic gives native code a static method it can call without a companion instance.
     */
    @JvmStatic
    private fun fromCpp(idToken: String, accessToken: String): GetTokensResponse {
      return GetTokensResponse(idToken, accessToken)
    }
  }
}
