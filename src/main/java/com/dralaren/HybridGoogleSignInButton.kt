/*
 * Sign-in button backed by a plain Android Button. The props are plain fields, and afterUpdate()
 * maps them onto the view's text, colors, gravity and enabled state. init runs afterUpdate() once,
 * so the button shows its defaults before any update arrives. Clicks go through a listener that
 * reads disabled and onPress only at click time, so changing them takes effect without
 * re-registering.
 */
package com.dralaren

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import com.jalderix.nitro.dralaren.GoogleSignInButtonColorScheme
import com.jalderix.nitro.dralaren.GoogleSignInButtonContentAlignment
import com.jalderix.nitro.dralaren.GoogleSignInButtonNativeSize
import com.jalderix.nitro.dralaren.HybridGoogleSignInButtonSpec

/**
 * The sign-in button view over a plain Android button. The bridge sets the props between beforeUpdate() and
 * afterUpdate(), which shapes the button from them.
 */
class HybridGoogleSignInButton(context: Context) : HybridGoogleSignInButtonSpec() {
  override val view = Button(context)
  override var size = GoogleSignInButtonNativeSize.STANDARD
  override var onPress: () -> Unit = {}
  override var disabled = false
  override var colorScheme = GoogleSignInButtonColorScheme.LIGHT
  override var contentAlignment = GoogleSignInButtonContentAlignment.CENTER

  init {
    // Checks disabled here as well as through isEnabled, so a click never calls onPress while
    // disabled is set.
    view.setOnClickListener { if (!disabled) onPress() }
    // Shows the defaults at once: "Sign in" on white, centered.
    afterUpdate()
  }

  override fun afterUpdate() {
    view.text = when (size) {
      GoogleSignInButtonNativeSize.STANDARD -> "Sign in"
      GoogleSignInButtonNativeSize.WIDE -> "Sign in with Google"
      GoogleSignInButtonNativeSize.ICON -> "G"
    }
    val dark = colorScheme == GoogleSignInButtonColorScheme.DARK
    view.setBackgroundColor(if (dark) Color.rgb(0x13, 0x13, 0x14) else Color.WHITE)
    view.setTextColor(if (dark) Color.rgb(0xE3, 0xE3, 0xE3) else Color.rgb(0x1F, 0x1F, 0x1F))
    // Always centered vertically. Alignment picks only the horizontal part, e.g. LEADING gives
    // CENTER_VERTICAL or START.
    view.gravity = Gravity.CENTER_VERTICAL or when (contentAlignment) {
      GoogleSignInButtonContentAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
      GoogleSignInButtonContentAlignment.LEADING -> Gravity.START
      GoogleSignInButtonContentAlignment.TRAILING -> Gravity.END
    }
    view.isEnabled = !disabled
  }

  // A dropped view lets go of the JS callback it holds.
  override fun onDropView() {
    onPress = {}
  }
}
