/*
 * Carries the optional access token and server auth code that requestScopes resolves to, as an
 * immutable value built by native code through fromCpp.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * A struct which can be represented as a JavaScript object (OneTapAuthorizationResult).
 */
@Keep
@Suppress(
  "RedundantVisibilityModifier", "RedundantUnitReturnType", "ConvertSecondaryConstructorToPrimary",
  "unused", "UNUSED_PARAMETER"
)
data class OneTapAuthorizationResult
@DoNotStrip
@Keep
constructor(
  @DoNotStrip
  @Keep
  val accessToken: Variant_NullType_String?,
  @DoNotStrip
  @Keep
  val serverAuthCode: Variant_NullType_String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapAuthorizationResult) return false
    // deepEquals treats two null fields as equal, so a result with both fields null equals any
    // other such result.
    return Objects.deepEquals(this.accessToken, other.accessToken) && Objects.deepEquals(this.serverAuthCode, other.serverAuthCode)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(accessToken, serverAuthCode).contentDeepHashCode()
  }
  
  companion object {
    /**
     * The method is private yet static, so native code can reach it by name but other Kotlin code
     * cannot.
     */
    @JvmStatic
    private fun fromCpp(accessToken: Variant_NullType_String?, serverAuthCode: Variant_NullType_String?): OneTapAuthorizationResult {
      return OneTapAuthorizationResult(accessToken, serverAuthCode)
    }
  }
}
