/*
 * Models an optional sign-in result as either NullType (First) or OneTapSuccessData (Second). It
 * offers the same create overloads, accessors, casts and match dispatch as the other variants.
 */
package com.jalderix.nitro.dralaren

import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "null | OneTapSuccessData".
 */
sealed class Variant_NullType_OneTapSuccessData {
  data class First(val value: NullType): Variant_NullType_OneTapSuccessData()
  /**
   * No equals override is needed because the data class compares the wrapped OneTapSuccessData,
   * whose own equals already checks scopes by content.
   */
  data class Second(val value: OneTapSuccessData): Variant_NullType_OneTapSuccessData()

  companion object {
    @JvmStatic
    fun create(value: NullType): Variant_NullType_OneTapSuccessData = First(value)
    @JvmStatic
    fun create(value: OneTapSuccessData): Variant_NullType_OneTapSuccessData = Second(value)
  }

  fun asFirstOrNull(): NullType? = when (this) {
    is First -> value
    else -> null
  }

  fun asSecondOrNull(): OneTapSuccessData? = when (this) {
    is Second -> value
    else -> null
  }

  inline fun <reified T> asType(): T = when (this) {
    is First -> value as T
    is Second -> value as T
  }

  fun isFirst(): Boolean = this is First
  fun isSecond(): Boolean = this is Second

  inline fun <reified T> isType(): Boolean = when (this) {
    is First -> value is T
    is Second -> value is T
  }

  /**
   * The when needs no else branch because the sealed class has exactly these two subclasses, so
   * each call runs exactly one of the two lambdas and returns its result.
   */
  fun <R> match(first: (NullType) -> R, second: (OneTapSuccessData) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }
}
