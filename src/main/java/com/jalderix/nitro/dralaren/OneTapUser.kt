/*
 * Holds a signed-in user's required id plus five optional profile fields, each a nullable
 * Variant_NullType_String. An absent value can therefore arrive either as Kotlin null or as the
 * First variant. Equality and hashing are written out field by field, and a private static factory
 * lets native code build instances.
 */
package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class OneTapUser(
  val id: String,
  val email: Variant_NullType_String?,
  val name: Variant_NullType_String?,
  val givenName: Variant_NullType_String?,
  val familyName: Variant_NullType_String?,
  val photo: Variant_NullType_String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapUser) return false
    // Kotlin null and a First variant are not equal here, so a user with email null differs from
    // one whose email holds First; no field is an array, so deepEquals acts as plain equals.
    return Objects.deepEquals(id, other.id) &&
      Objects.deepEquals(email, other.email) &&
      Objects.deepEquals(name, other.name) &&
      Objects.deepEquals(givenName, other.givenName) &&
      Objects.deepEquals(familyName, other.familyName) &&
      Objects.deepEquals(photo, other.photo)
  }

  /**
   * Hashes the same six fields that equals compares, so equal users always produce equal hashes.
   */
  override fun hashCode(): Int = arrayOf<Any?>(id, email, name, givenName, familyName, photo).contentDeepHashCode()

  companion object {
    /**
     * Called from C++.
     */
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(
      id: String,
      email: Variant_NullType_String?,
      name: Variant_NullType_String?,
      givenName: Variant_NullType_String?,
      familyName: Variant_NullType_String?,
      photo: Variant_NullType_String?
    ): OneTapUser {
      return OneTapUser(id, email, name, givenName, familyName, photo)
    }
  }
}
