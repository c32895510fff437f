/*
 * Creates the single view manager of DralaRenPackage under Robolectric, then takes the Button it
 * makes and that button's hybrid view. The tests check that props set in an update shape the
 * label, colors, alignment, enabled state and press handling. They also check that dropping the
 * view detaches the handler.
 */
package com.dralaren

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import app.res.IdRes
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.dralaren.GoogleSignInButtonColorScheme
import com.jalderix.nitro.dralaren.GoogleSignInButtonContentAlignment
import com.jalderix.nitro.dralaren.GoogleSignInButtonNativeSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HybridGoogleSignInButtonTest {
    private val context = ThemedReactContext(RuntimeEnvironment.getApplication())
    private val manager = DralaRenPackage().createViewManagers(context).single()
    private val view = manager.createView(context) as Button
    private var presses = 0

    // The bridge reaches the hybrid view through the holder that the manager tags the view with.
    private val button = view.getTag(IdRes.lowA).let { holder ->
        holder.javaClass.getDeclaredField("hybridView").apply { isAccessible = true }.get(holder) as HybridGoogleSignInButton
    }

    /**
     * Applies the prop changes inside one beforeUpdate/afterUpdate pair.
     */
    private fun update(props: HybridGoogleSignInButton.() -> Unit) {
        button.beforeUpdate()
        button.props()
        button.afterUpdate()
    }

    @Test
    fun managerCreatesAButtonShapedByItsPropsThatCallsOnPress() {
        assertEquals("GoogleSignInButton", manager.getName())
        update {
            size = GoogleSignInButtonNativeSize.WIDE
            colorScheme = GoogleSignInButtonColorScheme.DARK
            contentAlignment = GoogleSignInButtonContentAlignment.LEADING
            disabled = false
            onPress = { presses++ }
        }
        // Label, colors and gravity must match the wide, dark and leading props. LEADING maps to
        // START gravity, centered vertically.
        assertEquals("Sign in with Google", view.text.toString())
        assertEquals(Color.rgb(0x13, 0x13, 0x14), (view.background as ColorDrawable).color)
        assertEquals(Color.rgb(0xE3, 0xE3, 0xE3), view.currentTextColor)
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.START, view.gravity)
        view.performClick()
        assertEquals(1, presses)

        // Once the manager drops the view, clicks no longer reach onPress, so presses stays at 1.
        manager.onDropViewInstance(view)
        view.performClick()
        assertEquals(1, presses)
    }

    @Test
    fun disabledButtonIgnoresPressesUntilEnabledAgain() {
        update {
            onPress = { presses++ }
            // With disabled set, the view itself is disabled and a click does nothing.
            disabled = true
        }
        assertFalse(view.isEnabled)
        view.performClick()
        assertEquals(0, presses)

        // An update that sets only disabled = false enables the button again, and the onPress set
        // earlier still applies.
        update { disabled = false }
        assertTrue(view.isEnabled)
        view.performClick()
        assertEquals(1, presses)
    }
}
