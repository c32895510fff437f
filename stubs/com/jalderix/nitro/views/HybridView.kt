// Stand-in for the native-module bridge's HybridView: a HybridObject that owns an Android view; the bridge calls
// beforeUpdate(), sets the props, then calls afterUpdate(), and calls onDropView() when the host drops the view.
package com.jalderix.nitro.views

import android.view.View
import com.jalderix.nitro.core.HybridObject

abstract class HybridView : HybridObject() {
  abstract val view: View

  open fun onDropView() {}

  open fun beforeUpdate() {}

  open fun afterUpdate() {}
}
