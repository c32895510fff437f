/*
 * Lets Kotlin call a native callback as a Func_void; invoke simply forwards to the external
 * invoke_cxx.
 */
package com.jalderix.nitro.dralaren

import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JS callback `() => void`, implemented in C++.
 */
@Suppress(
  "KotlinJniMissingFunction", "unused",
  "RedundantSuppression", "RedundantUnitReturnType", "RedundantVisibilityModifier"
)
class Func_void_cxx
/**
 * The constructor is private, so instances come only through JNI with an existing HybridData.
 */
@DoNotStrip
private constructor(private val mHybridData: HybridData): Func_void {
  override fun invoke() = invoke_cxx()
  
  @DoNotStrip
  private external fun invoke_cxx()
}
