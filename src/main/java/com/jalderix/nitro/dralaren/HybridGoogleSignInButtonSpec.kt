package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.views.HybridView
import dalvik.annotation.optimization.FastNative

/**
 * A Kotlin class representing the GoogleSignInButton HybridObject.
 * Implement this abstract class to create Kotlin-based instances of GoogleSignInButton.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused", "RedundantSuppression", "RedundantUnitReturnType",
  "RedundantVisibilityModifier", "ConvertSecondaryConstructorToPrimary", "RedundantConstructorKeyword"
)
abstract class HybridGoogleSignInButtonSpec: HybridView() {
  // Properties
  abstract var size: GoogleSignInButtonNativeSize
  
  /**
   * Kept under shrinking because the `_cxx` accessors below read and write it by name.
   */
  @get:Keep
  @set:Keep
  @get:DoNotStrip
  @set:DoNotStrip
  abstract var onPress: () -> Unit
  
  abstract var disabled: Boolean
  
  abstract var colorScheme: GoogleSignInButtonColorScheme
  
  abstract var contentAlignment: GoogleSignInButtonContentAlignment
  
  // Methods
  @DoNotStrip
  @Keep
  private fun getOnPress_cxx(): Func_void {
    // Builds a new wrapper on every read, so two reads never return the same object.
    return Func_void_java(onPress)
  }
  
  @DoNotStrip
  @Keep
  private fun setOnPress_cxx(value: Func_void) {
    // Func_void is itself a `() -> Unit`, so it is stored without conversion.
    onPress = value
  }
  
  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject GoogleSignInButton]"
  }
  
  /**
   * The C++ JNI bridge of this abstract Kotlin class (`HybridGoogleSignInButtonSpec`).
   * Its native part is created through `initHybrid()`; `createCxxPart()` creates this instance.
   */
  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridGoogleSignInButtonSpec): HybridObject.CxxPart(javaPart) {
    /**
     * Returns the handle that ties this object to its native part.
     */
    @FastNative
    override external fun initHybrid(): HybridData
  }
  
  /**
   * Each instance gets its own CxxPart bound to itself.
   */
  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  companion object {
    protected const val TAG = "HybridGoogleSignInButtonSpec"
  }
}
