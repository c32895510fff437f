package com.jalderix.nitro.dralaren

/**
 * Represents the JS callback `() => void`.
 */
fun interface Func_void: () -> Unit {
  /**
   * Extends `() -> Unit`, so an instance can be passed anywhere a Kotlin lambda fits.
   */
  override fun invoke(): Unit
}
