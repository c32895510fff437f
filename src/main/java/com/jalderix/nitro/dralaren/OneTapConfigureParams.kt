/*
 * Bundles the settings passed to configure as one immutable value: only webClientId is required,
 * every other field may be null, and native code creates it through fromCpp with the fields in
 * declaration order.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * A struct which can be represented as a JavaScript object (OneTapConfigureParams).
 */
@Keep
@Suppress(
  "RedundantVisibilityModifier", "RedundantUnitReturnType", "ConvertSecondaryConstructorToPrimary",
  "unused", "UNUSED_PARAMETER"
)
data class OneTapConfigureParams
@DoNotStrip
@Keep
constructor(
  @DoNotStrip
  @Keep
  val webClientId: String,
  @DoNotStrip
  @Keep
  val iosClientId: Variant_NullType_String?,
  @DoNotStrip
  @Keep
  val offlineAccess: Boolean?,
  @DoNotStrip
  @Keep
  val hostedDomain: Variant_NullType_String?,
  @DoNotStrip
  @Keep
  val nonce: Variant_NullType_String?,
  @DoNotStrip
  @Keep
  val scopes: Variant_NullType_Array_String_?,
  @DoNotStrip
  @Keep
  val autoSelectOnSignIn: Boolean?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapConfigureParams) return false
    // Each field goes through Objects.deepEquals, which returns true for two nulls and otherwise
    // uses equals unless both are arrays; a null scopes never equals a non-null one.
    return Objects.deepEquals(this.webClientId, other.webClientId) &&
      Objects.deepEquals(this.iosClientId, other.iosClientId) &&
      Objects.deepEquals(this.offlineAccess, other.offlineAccess) &&
      Objects.deepEquals(this.hostedDomain, other.hostedDomain) &&
      Objects.deepEquals(this.nonce, other.nonce) &&
      Objects.deepEquals(this.scopes, other.scopes) &&
      Objects.deepEquals(this.autoSelectOnSignIn, other.autoSelectOnSignIn)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode over the same seven fields keeps hashCode consistent with equals; a null
    // entry contributes zero.
    return arrayOf<Any?>(webClientId, iosClientId, offlineAccess, hostedDomain, nonce, scopes, autoSelectOnSignIn).contentDeepHashCode()
  }
  
  companion object {
    @JvmStatic
    private fun fromCpp(webClientId: String, iosClientId: Variant_NullType_String?, offlineAccess: Boolean?, hostedDomain: Variant_NullType_String?, nonce: Variant_NullType_String?, scopes: Variant_NullType_Array_String_?, autoSelectOnSignIn: Boolean?): OneTapConfigureParams {
      // Argument order must match the constructor's; swapping two Variant_NullType_String fields
      // such as hostedDomain and nonce would still compile.
      return OneTapConfigureParams(webClientId, iosClientId, offlineAccess, hostedDomain, nonce, scopes, autoSelectOnSignIn)
    }
  }
}
