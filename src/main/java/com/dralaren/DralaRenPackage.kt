/*
 * Gives the host the view managers of the module's sign-in button.
 */
package com.dralaren

import android.content.Context
import com.facebook.react.ReactPackage
import com.jalderix.nitro.dralaren.views.HybridGoogleSignInButtonManager

/**
 * The module's package: the host asks it for the view managers of the module's views.
 */
class DralaRenPackage : ReactPackage {
  /**
   * Each call builds a new single manager.
   */
  override fun createViewManagers(context: Context) = listOf(HybridGoogleSignInButtonManager())
}
