package com.jalderix.nitro.dralaren

/**
 * Represents the JS callback `() => void`, backed by a Kotlin function.
 */
class Func_void_java(private val function: () -> Unit): Func_void {
  /**
   * Wraps a plain Kotlin lambda so it can be handed across as a Func_void.
   */
  override fun invoke() = function()
}
