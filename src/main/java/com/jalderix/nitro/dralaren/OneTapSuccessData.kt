/*
 * Holds the result of a successful one-tap sign-in: the user, the granted scopes, an ID token and
 * an optional server auth code. Equality and hashing are written out by hand so the scopes array
 * counts by content, and a private static factory lets native code build instances.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class OneTapSuccessData(
  val user: OneTapUser,
  val scopes: Array<String>,
  val idToken: String,
  val serverAuthCode: Variant_NullType_String?
) {
  // Compares the scopes array by content rather than by reference
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapSuccessData) return false
    return Objects.deepEquals(user, other.user) &&
      Objects.deepEquals(scopes, other.scopes) &&
      Objects.deepEquals(idToken, other.idToken) &&
      Objects.deepEquals(serverAuthCode, other.serverAuthCode)
  }

  /**
   * Hashes scopes by content to match equals, so two instances whose scopes are separately built
   * arrayOf("email") arrays are equal and also hash the same; a reference-based array hash would
   * break that.
   */
  override fun hashCode(): Int = arrayOf<Any?>(user, scopes, idToken, serverAuthCode).contentDeepHashCode()

  companion object {
    /**
     * Called from C++.
     */
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(
      user: OneTapUser,
      scopes: Array<String>,
      idToken: String,
      serverAuthCode: Variant_NullType_String?
    ): OneTapSuccessData {
      return OneTapSuccessData(user, scopes, idToken, serverAuthCode)
    }
  }
}
