/*
 * Declares a natively implemented static entry that applies a new state's props to a view, given
 * the previous state.
 */
package com.jalderix.nitro.dralaren.views

import com.facebook.react.uimanager.StateWrapper
import com.jalderix.nitro.dralaren.HybridGoogleSignInButtonSpec

class HybridGoogleSignInButtonStateUpdater {
  companion object {
    @JvmStatic
    external fun updateViewProps(view: HybridGoogleSignInButtonSpec, newState: StateWrapper?, oldState: StateWrapper?)
  }
}
