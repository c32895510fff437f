/*
 * Pairs a sign-in outcome type with optional success data; signIn, createAccount and
 * presentExplicitSignIn resolve to it, and native code builds it via fromCpp.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * A struct which can be represented as a JavaScript object (OneTapResponse).
 */
@Keep
@Suppress(
  "RedundantVisibilityModifier", "RedundantUnitReturnType", "ConvertSecondaryConstructorToPrimary",
  "unused", "UNUSED_PARAMETER"
)
data class OneTapResponse
@DoNotStrip
@Keep
constructor(
  @DoNotStrip
  @Keep
  val type: OneTapResponseType,
  @DoNotStrip
  @Keep
  val `data`: Variant_NullType_OneTapSuccessData?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapResponse) return false
    // type is an enum, so deepEquals reduces to identity there; data is compared with its own
    // equals, and two nulls match.
    return Objects.deepEquals(this.type, other.type) && Objects.deepEquals(this.data, other.data)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(type, data).contentDeepHashCode()
  }
  
  companion object {
    @JvmStatic
    private fun fromCpp(type: OneTapResponseType, `data`: Variant_NullType_OneTapSuccessData?): OneTapResponse {
      return OneTapResponse(type, data)
    }
  }
}
