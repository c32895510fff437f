/*
 * Models an optional string as either NullType (First) or String (Second), the type OneTapUser and
 * OneTapSuccessData use for fields that may be absent.
 */
package com.jalderix.nitro.dralaren

import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "null | string".
 */
sealed class Variant_NullType_String {
  data class First(val value: NullType): Variant_NullType_String()
  data class Second(val value: String): Variant_NullType_String()

  companion object {
    @JvmStatic
    fun create(value: NullType): Variant_NullType_String = First(value)
    @JvmStatic
    fun create(value: String): Variant_NullType_String = Second(value)
  }

  fun asFirstOrNull(): NullType? = when (this) {
    is First -> value
    else -> null
  }

  /**
   * Gives callers a plain String? view: create("a").asSecondOrNull() returns "a", while a First
   * value returns null.
   */
  fun asSecondOrNull(): String? = when (this) {
    is Second -> value
    else -> null
  }

  inline fun <reified T> asType(): T = when (this) {
    is First -> value as T
    is Second -> value as T
  }

  fun isFirst(): Boolean = this is First
  fun isSecond(): Boolean = this is Second

  /**
   * Tests the held value rather than the subclass, so isType<String>() is true only for Second.
   */
  inline fun <reified T> isType(): Boolean = when (this) {
    is First -> value is T
    is Second -> value is T
  }

  fun <R> match(first: (NullType) -> R, second: (String) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }
}
