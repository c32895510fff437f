// Stand-in for the native-module bridge's HybridObject: the base of the Kotlin objects that the bridge hands to JS.
// The bridge ties each one to its native part through createCxxPart().initHybrid(); nothing native runs here.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  abstract class CxxPart(javaPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }

  protected abstract fun createCxxPart(): CxxPart
}
