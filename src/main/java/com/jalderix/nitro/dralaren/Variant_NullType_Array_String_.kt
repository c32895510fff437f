/*
 * Models a value that is either NullType (First) or a string array (Second). The overloaded create
 * factories pick the case from the argument's static type. Callers read it through the nullable
 * accessors, the reified cast and check helpers, or match, which must handle both cases.
 */
package com.jalderix.nitro.dralaren

import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "null | string[]".
 */
sealed class Variant_NullType_Array_String_ {
  data class First(val value: NullType): Variant_NullType_Array_String_()
  data class Second(val value: Array<String>): Variant_NullType_Array_String_() {
    /**
     * Compares arrays by content, so Second(arrayOf("a")) equals another Second(arrayOf("a")); the
     * data class default would compare array references and give false.
     */
    override fun equals(other: Any?): Boolean = other is Second && value.contentEquals(other.value)
    override fun hashCode(): Int = value.contentHashCode()
  }

  companion object {
    @JvmStatic
    fun create(value: NullType): Variant_NullType_Array_String_ = First(value)
    @JvmStatic
    fun create(value: Array<String>): Variant_NullType_Array_String_ = Second(value)
  }

  fun asFirstOrNull(): NullType? = when (this) {
    is First -> value
    else -> null
  }

  fun asSecondOrNull(): Array<String>? = when (this) {
    is Second -> value
    else -> null
  }

  /**
   * The reified cast throws ClassCastException when T does not fit the held value, for example
   * asType<String>() on Second, so test with isType<T>() first.
   */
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

  fun <R> match(first: (NullType) -> R, second: (Array<String>) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }
}
