package com.jalderix.nitro.dralaren

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import dalvik.annotation.optimization.FastNative

/**
 * A Kotlin class representing the DralaRen HybridObject.
 * Implement this abstract class to create Kotlin-based instances of DralaRen.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused", "RedundantSuppression", "RedundantUnitReturnType",
  "RedundantVisibilityModifier", "ConvertSecondaryConstructorToPrimary", "RedundantConstructorKeyword"
)
/**
 * All methods are abstract; this class supplies only the bridge wiring and `toString()`.
 */
abstract class HybridDralaRenSpec: HybridObject() {
  // Methods
  abstract fun configure(params: OneTapConfigureParams)
  
  /**
   * `Boolean?` lets callers omit the flag, so null can arrive here as well as true or false.
   */
  abstract fun checkPlayServices(showErrorResolutionDialog: Boolean?): Promise<Unit>
  
  abstract fun signIn(): Promise<OneTapResponse>
  
  abstract fun signOut(): Promise<Unit>
  
  abstract fun getTokens(): Promise<GetTokensResponse>
  
  abstract fun clearCachedAccessToken(accessTokenString: String): Promise<Unit>
  
  /**
   * The only synchronous call here; it returns the variant directly rather than a Promise.
   */
  abstract fun getCurrentUser(): Variant_NullType_OneTapSuccessData
  
  abstract fun requestScopes(scopes: Array<String>): Promise<OneTapAuthorizationResult>
  
  abstract fun presentExplicitSignIn(): Promise<OneTapResponse>
  
  abstract fun createAccount(): Promise<OneTapResponse>
  
  abstract fun revokeAccess(emailOrUniqueId: String): Promise<Unit>
  
  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject DralaRen]"
  }
  
  /**
   * The C++ JNI bridge of this abstract Kotlin class (`HybridDralaRenSpec`).
   * Its native part is created through `initHybrid()`; `createCxxPart()` creates this instance.
   */
  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridDralaRenSpec): HybridObject.CxxPart(javaPart) {
    @FastNative
    override external fun initHybrid(): HybridData
  }
  
  /**
   * Each instance creates its own CxxPart bound to itself.
   */
  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  companion object {
    protected const val TAG = "HybridDralaRenSpec"
  }
}
